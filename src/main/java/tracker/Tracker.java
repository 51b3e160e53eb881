package tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import general.NamedEventData;
import general.AppStartData;
import general.AppStartEvent;
import general.CustomEvent;
import commerce.CommerceData;
import commerce.CommerceEvent;
import screenview.ScreenViewEvent;
import screenview.ScreenViewEventData;
import screen.Screen;
import config.SdkConfig;
import event.Event;
import client.ClientInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Singleton that buffers events as newline-separated JSON in numbered chunk files under a pending
 * folder, then uploads them from a sending folder. Chunk state is touched on operationQueue,
 * uploads run on sendingQueue, and timers run on scheduler.
 */
public final class Tracker {

  public static volatile Tracker instance;

  /** Settings. */
  public static SdkConfig settings;

  //
  // Instance fields
  //
  public volatile ConsentState storedConsentState;
  public volatile ConsentState consentState;
  public final String logTag;
  public volatile String storedUserId;
  public volatile boolean enabled;
  /**
   * Set by responses 410 and 403 or by a socket denied by permission; only the 410 case is saved
   * to preferences.
   */
  public volatile boolean disabled;
  public volatile boolean started;
  public String userId;
  public ClientInfo clientInfo;
  public String userAgent;
  public int intervalSeconds;
  public int retryDelaySeconds;
  public String appCode;
  public String endpointUrl;
  public String accountUrl;
  public ScheduledExecutorService scheduler;
  public ExecutorService operationQueue;
  public ExecutorService sendingQueue;
  public int failedAttempts;
  /**
   * Kept oldest first by zero-padded file name and accessed from operationQueue.
   */
  public LinkedList<File> pendingChunks;
  public int eventsInChunk;
  public String customData;

  public final Context context;

  /**
   * @return the current unixtime as seconds since epoch.
   */
  public static long nowSeconds() {
    return System.currentTimeMillis() / 1000L;
  }

  /**
   * Helper method for invoking the tracker's methods from inner classes.
   *
   * @param tracker The instance to call the method on.
   */
  public static void runLoadPendingChunks(Tracker tracker) {
    tracker.loadPendingChunks();
  }

  /**
   * Helper method for accessing the tracker's fields from inner classes.
   *
   * @param tracker The instance to read the field from.
   */
  public static ClientInfo getClientInfo(Tracker tracker) {
    return tracker.clientInfo;
  }

  /**
   * Helper method for accessing the tracker's fields from inner classes.
   *
   * @param tracker The instance to read the field from.
   */
  public static ExecutorService getOperationQueue(Tracker tracker) {
    return tracker.operationQueue;
  }

  /**
   * Helper method for invoking the tracker's methods from inner classes.
   *
   */
  public static long getNowSeconds() {
    return nowSeconds();
  }

  /**
   * Helper method for accessing the tracker's settings from inner classes.
   *
   */
  public static SdkConfig getSettings() {
    return settings;
  }

  /**
   * Helper method for invoking the tracker's methods from inner classes.
   *
   * @param tracker The instance to call the method on.
   *
   * @param json The event json as string.
   */
  public static void runWriteEventData(Tracker tracker, String json) {
    tracker.writeEventData(json);
  }

  /**
   * Helper method for accessing the tracker's fields from inner classes.
   *
   * @param tracker The instance to read the field from.
   */
  public static String getLogTag(Tracker tracker) {
    return tracker.logTag;
  }

  /**
   * Helper method for invoking the tracker's methods from inner classes.
   *
   * @param tracker The instance to call the method on.
   *
   * @param repeat Whether to repeat sending automatically.
   */
  public static void runSendPendingChunks(Tracker tracker, boolean repeat) {
    tracker.sendPendingChunks(repeat);
  }

  /**
   * Helper method for invoking the tracker's methods from inner classes.
   *
   * @param tracker The instance to call the method on.
   */
  public static void runSendChunks(Tracker tracker, boolean repeat) {
    tracker.sendChunks(repeat);
  }

  /**
   * Helper method to populate the body of a multipart post request.
   *
   * @param writer The writer to write the part to.
   *
   * @param boundary The boundary string.
   *
   * @param key The part's form data name.
   *
   * @param value The part's form data value.
   *
   * @param type The part's content type, "text/plain" if null.
   */
  public static void writeMultipartField(final PrintWriter writer, final String boundary, final String key, final String value, String type) {

    // Each part is a boundary line, a disposition, a content type, a blank line, then the value.
    // The closing boundary is written by the caller.
    final String LINE_SEPARATOR = settings.getLineSeparator();

    writer.append("--").append(boundary).append(LINE_SEPARATOR);
    writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", key)).append(LINE_SEPARATOR);

    String contentType = type;
    if (null == type) {
      contentType = "text/plain";
    }

    writer.append(String.format("Content-Type: %s; charset=%s", contentType, settings.getCharset())).append(LINE_SEPARATOR);
    writer.append(LINE_SEPARATOR);
    writer.append(value).append(LINE_SEPARATOR).flush();
  }

  /**
   * Encodes the string as UTF-8.
   */
  public static byte[] toUtf8Bytes(final String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * @param context to pass to constructor.
   *
   * @return the singleton instance of the tracker.
   */
  public static Tracker getInstance(final Context context) {
    // The volatile field is read once into a local. The second check under the lock stops two
    // threads from each constructing a tracker. Later calls ignore their context.
    Tracker _instance = instance;
    if (_instance == null) {
      synchronized (Tracker.class) {
        _instance = instance;
        if (_instance == null) {
          instance = _instance = new Tracker(context);
        }
      }
    }
    return _instance;
  }

  public ConsentState getConsentState() {
    return consentState;
  }

  /**
   * @return whether the tracker is started and not disabled.
   */
  public final boolean isTrackerStarted() {
    if (!started || !enabled || disabled) {
      Log.d(logTag, "Tracker not started. Ignoring event.");
      return false;
    }

    return true;
  }

  /**
   * @return whether tracking is granted.
   */
  public final boolean isGranted() {
    return consentState == ConsentState.Granted;
  }

  /**
   * @return whether the tracker is granted or does not require consent.
   */
  public final boolean isTrackingAllowed() {
    if (consentState != ConsentState.Granted && consentState != ConsentState.NotRequired) {
      Log.d(logTag, "Tracking not granted. Ignoring event.");
      return false;
    }

    return true;
  }

  /**
   * Attempts to lock the pending data by moving the pending folder to
   * the sending folder. Will create a new empty pending folder.
   *
   * This method must be called from the operation queue's thread!
   *
   * @return whether the pending data is now in the sending folder.
   */
  public final boolean movePendingToSending() {
    File sendingDir = getSendingDir();
    // With nothing to lock and nothing left to resend, callers skip the upload.
    if (pendingChunks.size() == 0 && !sendingDir.exists()) {

      // no pending data
      return false;
    }

    if (sendingDir.exists()) {

      // there is a sending folder, don't overwrite!
      Log.d(logTag, "movePendingToSending: existing sending folder, nothing to do");
      // A leftover sending folder from an unfinished upload is resent first, and new events stay
      // in pending until it is gone.
      return true;
    }

    File pendingDir = getPendingDir();
    // Renaming hands the whole folder over at once, so events written afterwards go to the new
    // pending folder.
    if (!pendingDir.renameTo(sendingDir)) {
      Log.e(logTag, "movePendingToSending: cannot rename " + pendingDir + " to " + sendingDir);
      return false;
    }

    if (!pendingDir.mkdirs()) {
      Log.e(logTag, "movePendingToSending: cannot recreate " + pendingDir);
      return false;
    }

    // The moved chunks no longer belong to pending, so the next event starts a new chunk numbered
    // 0.
    pendingChunks.clear();
    eventsInChunk = 0;

    return true;
  }

  /**
   * Saves the disabled flag to the shared preferences
   */
  public final void saveDisabledFlag() {
    final SharedPreferences sp = context.getSharedPreferences(settings.getPrefsName(), Context.MODE_PRIVATE);
    final SharedPreferences.Editor edit = sp.edit();
    edit.putBoolean(settings.getDisabledKey(), disabled);
    // commit writes synchronously, so the value is stored before this returns.
    edit.commit();
  }

  /**
   * Saves the consent state to the shared preferences
   */
  public final void saveConsentState() {
    final SharedPreferences sp = context.getSharedPreferences(settings.getPrefsName(), Context.MODE_PRIVATE);
    final SharedPreferences.Editor edit = sp.edit();
    edit.putString(settings.getConsentStateKey(), consentState.name());
    edit.commit();
  }

  /**
   * @param seconds to wait until the next check.
   * @param repeat  whether to schedule further checks.
   */
  public final void scheduleSendChunksAfter(final long seconds, final boolean repeat) {
    if (disabled) {
      return;
    }

    // An interval of 0, which startTracker makes of any negative value, therefore turns off
    // automatic sending.
    if (seconds <= 0) {
      return;
    }

    scheduler.schedule(new ScheduledSendTask(this, repeat), seconds, TimeUnit.SECONDS);
    Log.d(logTag, "scheduleSendChunksAfter called, seconds = " + seconds + ", repeat = " + repeat);
  }

  /**
   * Sends one chunk file to the server. Chunks are never deleted directly, and this
   * method can be called several times in a row for one chunk without consequences
   * if sending was not (always) successful.
   *
   * @param chunk The file that contains the chunk to send.
   *
   * @return true if sending was successful _OR_ permanently impossible, false else.
   */
  public final boolean sendChunk(final File chunk) {
    if (disabled) {
      // Reported as done so callers delete the chunk instead of retrying.
      return true;
    }

    // collect events
    final StringBuilder sb = new StringBuilder();
    sb.append("[");
    {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(chunk));
        String line;
        while ((line = reader.readLine()) != null) {
          // Only "[" is in the builder before the first line, so no comma precedes it. Each line
          // is one event, so lines a and b become [a,b].
          if (sb.length() > 1) {
            sb.append(",");
          }
          sb.append(line);
        }
      } catch (Exception e) {
        // A read error still sends whatever lines were collected so far.
        e.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            // whatever, we are not handling that case, fall through
          }
        }
      }
    }
    sb.append("]");

    Log.d(logTag, sb.toString());

    final String LINE_SEPARATOR = settings.getLineSeparator();
    // Millisecond time in hex serves as the multipart boundary.
    final String boundary = Long.toHexString(System.currentTimeMillis());

    try {

      final URL url = new URL(endpointUrl);
      Log.d(logTag, "sendChunk: POST " + url);

      final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // The connect and read timeouts are 60 * 1000 ms, one minute each.
      connection.setConnectTimeout(60 * 1000);
      connection.setReadTimeout(60 * 1000);
      connection.setDoOutput(true);
      connection.setRequestProperty("User-Agent", userAgent);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      try (
          final OutputStream output = connection.getOutputStream();
          final PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true)
      ) {

        writeMultipartField(writer, boundary, "et", appCode, null);
        writeMultipartField(writer, boundary, "user_id", userId, null);
        writeMultipartField(writer, boundary, "events", sb.toString(), "application/json");

        writer.append("--").append(boundary).append("--").append(LINE_SEPARATOR);
      } catch (RuntimeException ex) {
        throw new Error("Exception during sending data to " + url.toString(), ex);
      }

      // Reading the response code completes the request.
      int status = connection.getResponseCode();
      Log.d(logTag, "sendChunk: status " + status);

      // 410 disables the tracker and saves the flag, so it stays off across restarts.
      if (status == 410) {
        // Gone
        disabled = true;
        saveDisabledFlag();
        return true;
      } else if (status == 403) {
        // Forbidden
        disabled = true;
        // 403 disables only this process, since the flag is not saved.
        return true;
      }

      // 400 counts as done, so a rejected chunk is dropped rather than retried; any other status
      // is retried.
      return status == 400 || status == 200;

    } catch (SocketException e) {

      // A socket denied by permission disables sending for this process; the chunk still counts as
      // failed.
      if ("Permission denied".equals(e.getMessage())) {
        disabled = true;
      }

      Log.d(logTag, "sendChunk: " + e.getMessage(), e);
      return false;

    } catch (IOException e) {
      Log.d(logTag, "sendChunk: " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Sends all chunks to the server. Chunks are only deleted locally if they actually were
   * sent. If the maximum number of retries is reached, they are deleted without sending.
   *
   * @param repeat Whether to repeat sending automatically.
   */
  public final void sendChunks(final boolean repeat) {

    // Runs on sendingQueue. Chunks go oldest first, and a failing chunk blocks the ones after it.
    final File sendingDir = getSendingDir();
    final LinkedList<File> chunks = listChunkFiles(sendingDir);

    while (chunks.size() > 0) {

      // get next chunk
      final File chunk = chunks.getFirst();
      Log.d(logTag, "sendChunks: sending " + chunk);

      // send chunk and handle success/error
      final boolean success = sendChunk(chunk);

      if (success) {
        Log.d(logTag, "sendChunks: deleting " + chunk);
        // The chunk leaves the list even if deletion fails, so the loop still advances.
        if (!deleteFile(chunk)) {
          Log.e(logTag, "sendChunks: unable to delete " + chunk);
        }
        chunks.removeFirst();

        // reset retries
        failedAttempts = 0;
        retryDelaySeconds = settings.getInitialDelaySeconds();
      } else {
        Log.d(logTag, "sendChunks: attempt failed");
        // failedAttempts counts consecutive failures across runs and is reset only by a success.
        if (++failedAttempts <= settings.getMaxAttempts()) {

          // repeat later, increase delay
          if (retryDelaySeconds < settings.getMaxRetryDelay()) {
            // The delay grows by half per failure, truncated: 12 becomes 18, 27, 40. The check
            // comes before multiplying, so the delay can pass getMaxRetryDelay once.
            retryDelaySeconds = (int) (retryDelaySeconds * 1.5);
          }
          Log.d(logTag, "sendChunks: waiting " + retryDelaySeconds + " seconds before retrying");
          // Returning keeps the remaining chunks and the sending folder, and the retry's
          // movePendingToSending finds that folder and resends them. The retry carries repeat, so
          // no interval timer is set here.
          scheduleSendChunksAfter(retryDelaySeconds, repeat);
          return;
        }

        Log.w(logTag, "sendChunks: reached maximum number of attempts. aborting...");
        break;
      }
    }

    // if we did not return before, the blocking chunk could not be sent. give up.
    for (final File chunk : chunks) { // clear remaining chunks
      if (!deleteFile(chunk)) {
        Log.e(logTag, "sendChunks: unable to delete " + chunk);
      }
    }

    // Removing the folder lets the next movePendingToSending hand over new pending data. The
    // delete fails while files remain.
    if (!sendingDir.delete()) {
      Log.e(logTag, "sendChunks: unable to delete " + sendingDir);
    }

    if (repeat) {
      scheduleSendChunksAfter(intervalSeconds, true);
    }
  }

  public void setCustomData(final String data) {
    customData = data;
  }

  /**
   * Sets the consent state and generates new user id.
   */
  public void setConsentState(final ConsentState state) {
    // The same state keeps the current user id.
    if (state == consentState) {
      return;
    }

    consentState = state;
    // Without Granted the id includes the day-based session key, so it changes daily. With Granted
    // it has no session key.
    userId = generateUserId(!isGranted());
    saveConsentState();
  }

  /**
   * Examines the pending folder contents and schedules a send event if applicable.
   * Takes care of removing surplus chunks and of deleting an unreadable last chunk.
   *
   * This method must be called from the operation queue's thread!
   */
  public final void loadPendingChunks() {
    final File pendingDir = getPendingDir();
    if (!pendingDir.exists()) {

      // create pending dir on first run if it does not exist
      if (!pendingDir.mkdirs()) {
        // This returns before any send is requested or scheduled.
        return;
      }
    }

    // examine pending chunks
    pendingChunks = listChunkFiles(pendingDir);

    // enforce max. chunk limit (removing former events)
    while (pendingChunks.size() > settings.getMaxPendingChunks()) {
      // A failed delete stops loading, and no send is scheduled.
      if (!deleteFile(pendingChunks.getFirst())) {
        return;
      }
      pendingChunks.removeFirst();
    }

    // count the events in the last chunk
    if (pendingChunks.size() > 0) {
      // Events keep appending to the last chunk across restarts until it holds the per-chunk
      // maximum.
      eventsInChunk = countChunkLines(pendingChunks.getLast());
      if (eventsInChunk < 0) {
        // error reading chunk? simply delete it and start fresh
        deleteFile(pendingChunks.getLast());
        // Reloading picks up the new last chunk. This repeats while last chunks stay unreadable.
        loadPendingChunks();
        return;
      }
    } else {
      eventsInChunk = 0;
    }

    Log.d(logTag, "tracker started");

    // send pending data. schedules resend automatically. Called directly, as started is set only
    // after this task is queued.
    sendPendingChunks(false);
    // sendPendingChunks sends once without repeat, and this call starts the repeating interval
    // timer.
    scheduleSendChunksAfter(intervalSeconds, true);
  }

  /**
   * Start the tracker instance. Takes the default interval.
   *
   * @param appCode Your application's unique code.
   */
  public synchronized void startWithAppCode(final String appCode) {
    this.startWithAppCodeAndInterval(appCode, settings.getDefaultIntervalSeconds());
  }

  /**
   * Start the tracker instance with the given interval.
   *
   * @param appCode Your application's unique code.
   *
   * @param intervalSeconds The interval in which to send the data.
   */
  public synchronized void startWithAppCodeAndInterval(final String appCode, final int intervalSeconds) {
    startTracker(appCode, intervalSeconds, null, null);
  }

  /**
   * Stops tracking. Does nothing if tracker is not started.
   */
  public synchronized void stop() {
    if (!started) {
      return;
    }

    Log.d(logTag, "stopping tracker...");

    // Cleared first so trackEvent and requestSendChunks stop submitting before the executors go
    // away.
    started = false;

    // stop scheduler
    scheduler.shutdownNow();
    try {
      scheduler.awaitTermination(intervalSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Log.d(logTag, "Could not shutdown scheduler.");
    }
    scheduler = null;

    // stop pending chunk operations
    operationQueue.shutdownNow();
    try {
      operationQueue.awaitTermination(intervalSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Log.d(logTag, "Could not shutdown operation queue.");
    }
    operationQueue = null;

    // stop sending operations
    sendingQueue.shutdownNow();
    try {
      sendingQueue.awaitTermination(intervalSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Log.d(logTag, "Could not shutdown sending queue.");
    }
    sendingQueue = null;

    // reset state
    endpointUrl = null;
    accountUrl = null;
    // Chunk files stay on disk and are found again by loadPendingChunks on the next start.
    pendingChunks = null;

    Log.d(logTag, "tracker stopped");
  }

  /**
   * Stores the json data into event storage for later sending.
   *
   * Must be called from the tracker's operationQueue thread only!
   */
  public final void writeEventData(final String event) {

    // ready to append event data
    final int maxEventsPerChunk = settings.getMaxEventsPerChunk();
    // Starts a new chunk when the last one is full, e.g. after 100 events, or when none exists.
    if (eventsInChunk >= maxEventsPerChunk || pendingChunks.size() == 0) {
      createNextPendingChunk();
    }

    // append data
    try {

      final File chunk = pendingChunks.getLast();
      final FileOutputStream stream = new FileOutputStream(chunk, true);
      try {
        stream.write(toUtf8Bytes(event.replaceAll("\n", "\\\n")));
        // Each event ends with a newline, and countChunkLines and sendChunk rely on one event per
        // line.
        stream.write(toUtf8Bytes("\n"));
      } finally {
        stream.close();
      }

      // Counted only after the write succeeded.
      eventsInChunk++;
    } catch (IOException e) {

      Log.d(logTag, "writeEventData: " + e.getMessage(), e);
    }
  }

  /**
   * Adds event to the operation queue. The event is not tracked immediately but enqueued.
   *
   * @param event The event to add.
   */
  public final void trackEvent(final Event event) {
    // The checks run on the caller's thread. The event is completed and written later on
    // operationQueue, so its timestamp is when it is processed, not when this was called.
    if (!isTrackerStarted()) {
      return;
    }

    if (!isTrackingAllowed()) {
      return;
    }

    if (!event.isValid()) {
      return;
    }

    operationQueue.submit(new Runnable() {
      @Override
      public void run() {
        // Each event gets its own ClientInfo built from the tracker's shared one.
        final ClientInfo.ClientInfoBuilder clientInfoBuilder = new ClientInfo.ClientInfoBuilder(Tracker.getClientInfo(Tracker.this));
        event.getData().setClientInfo(clientInfoBuilder.build());
        event.setTimestamp(getNowSeconds());
        event.setAppId(getSettings().getAppId());

        try {
          String json = event.toJson();
          Tracker.runWriteEventData(Tracker.this, json);
        } catch (JSONException e) {
          Log.d(getLogTag(Tracker.this), "Cannot create event json", e);
        }
      }
    });
  }

  /**
   * Enqueues a screen view event.
   */
  public void trackScreenView(final Screen screen) {
    if (screen == null) {
      return;
    }
    final Event event = new ScreenViewEvent(settings.getAppId());
    ScreenViewEventData data = new ScreenViewEventData(screen);
    event.setData(data);
    trackEvent(event);
  }

  /**
   * Enqueues a custom event.
   */
  public void trackCustomEvent(final String area, final String name) {
    // Area is required, and name is not checked.
    if (TextUtils.isEmpty(area)) {
      return;
    }
    final Event event = new CustomEvent(settings.getAppId());
    final NamedEventData data = new NamedEventData(area, name);
    event.setData(data);
    trackEvent(event);
  }

  public void trackAppStart() {
    final Event event = new AppStartEvent(settings.getAppId());
    event.setData(new AppStartData());
    trackEvent(event);
  }

  public void trackCommerceEvent(final String product,
                                 final String category,
                                 final String price,
                                 final String promotion,
                                 final String quantity,
                                 final String transaction) {
    // Only product and category are checked here.
    if (!TextUtils.isEmpty(product) && !TextUtils.isEmpty(category)) {
      final Event event = new CommerceEvent(settings.getAppId());
      event.setData(new CommerceData(product, category, price, promotion, quantity, transaction));
      trackEvent(event);
    }
  }

  /**
   * Starts the tracker unless it is already started or disabled.
   *
   * @param appCode The unique application code.
   *
   * @param intervalSeconds The interval in seconds.
   *
   * @param appName Optional application name, will be auto-discovered if empty.
   *
   * @param appVersion Optional application version, will be auto-discovered if empty.
   */
  public final void startTracker(
      final String appCode,
      final int intervalSeconds,
      final String appName,
      final String appVersion) {

    // return if already started or disabled
    if (started || disabled) {
      // A disabled flag restored from preferences keeps the tracker from starting again.
      return;
    }

    if (TextUtils.isEmpty(appCode)) {
      throw new IllegalArgumentException("appCode");
    }

    Log.d(logTag, "starting tracker...");

    // Negative intervals become 0, which turns off the interval timer.
    this.intervalSeconds = intervalSeconds > 0 ? intervalSeconds : 0;
    retryDelaySeconds = settings.getInitialDelaySeconds();

    endpointUrl = settings.getEndpointBase() + settings.getEndpointPath();
    // {accountKey} in the account path is replaced by the app code.
    accountUrl = settings.getAccountBase() + settings.getAccountPath()
        .replace("{accountKey}", appCode);

    this.appCode = appCode;
    // Reads consentState as restored in the constructor.
    userId = generateUserId(!isGranted());
    clientInfo = createClientInfo(appName, appVersion);

    // System.getProperty gives null when the property is unset.
    userAgent = System.getProperty("http.agent");

    // start scheduler
    // It comes before the first task on the queue, which uses it.
    scheduler = Executors.newSingleThreadScheduledExecutor();

    // queue up processing preparations
    sendingQueue = Executors.newSingleThreadExecutor();
    operationQueue = Executors.newSingleThreadExecutor();
    // This is the first task on the queue, so pendingChunks is loaded before any event write
    // queued after start.
    operationQueue.submit(new Runnable() {
      @Override
      public void run() {
        runLoadPendingChunks(Tracker.this);
      }
    });

    // Set last, so isTrackerStarted lets events through only once all executors exist.
    started = true;
  }

  /**
   * Prepares the next pending chunk. Deletes surplus events if the current count is not
   * below the maximum.
   *
   * Must be called from the tracker's operationQueue thread only!
   *
   * @return whether the creation was successful.
   */
  public final boolean createNextPendingChunk() {

    // make sure there aren't too many chunks
    while (pendingChunks.size() >= settings.getMaxPendingChunks()) {
      final File chunk = pendingChunks.getFirst();
      Log.d(logTag, "createNextPendingChunk: deleting surplus chunk " + chunk);
      if (deleteFile(chunk)) {
        pendingChunks.removeFirst();
      } else {
        Log.e(logTag, "createNextPendingChunk: deleting failed - panic");
        return false;
      }
    }

    // figure out the next chunk's number
    int chunkNumber = pendingChunks.size() > 0 ? Integer.parseInt(pendingChunks.getLast().getName()) + 1 : 0;

    // create new file
    final File chunk = new File(getPendingDir(), String.format("%09d", chunkNumber));
    Log.d(logTag, "createNextPendingChunk: creating new chunk " + chunk);

    try {
      // createNewFile returns false if the name already exists.
      if (!chunk.createNewFile()) {
        Log.e(logTag, "createNextPendingChunk: creating failed - panic");
        return false;
      }
    } catch (IOException e) {
      Log.e(logTag, "createNextPendingChunk: creating failed - panic", e);
      return false;
    }

    pendingChunks.add(chunk);
    eventsInChunk = 0;

    return true;
  }

  /**
   * Delete the file.
   *
   * @param file The file to delete.
   *
   * @return The return value of {@link java.io.File#delete()}.
   */
  public final boolean deleteFile(final File file) {
    return file.delete();
  }

  /**
   * Requests sending the currently pending chunks. Does nothing if the tracker is not started.
   */
  public void requestSendChunks() {
    if (!started) {
      return;
    }

    operationQueue.submit(new Runnable() {
      @Override
      public void run() {
        runSendPendingChunks(Tracker.this, false);
      }
    });
  }

  /**
   * Attempts to move all pending data to sending folder, then sends all chunks there
   * and removes sent chunks. Resets the scheduler.
   *
   * @param repeat Whether to repeat sending automatically.
   */
  public final void sendPendingChunks(final boolean repeat) {
    // Runs on operationQueue, and the upload goes to sendingQueue so event writes wait for no
    // network.
    if (movePendingToSending()) {
      sendingQueue.submit(new Runnable() {
        @Override
        public void run() {
          runSendChunks(Tracker.this, repeat);
        }
      });
    } else if (repeat) {
      // With nothing to send, only the repeat timer is rearmed.
      scheduleSendChunksAfter(intervalSeconds, true);
    }
  }

  /**
   * Tries to read the application's name and version and returns a map with "app_name" and "app_version" entries.
   *
   * @return see description.
   */
  public final Map getAppInfo() {

    String appName = "Unknown";
    String appVersion = "Unknown";

    try {
      final PackageManager pm = context.getPackageManager();
      final ApplicationInfo ai = context.getApplicationInfo();
      if (pm != null && ai != null) {
        // Flags 0 request only basic package info.
        final PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
        // versionName may be null, and null replaces the default.
        appVersion = pi.versionName;
        appName = pm.getApplicationLabel(pi.applicationInfo).toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      // fall through, we already have default values
    }

    final Map info = new HashMap();
    info.put("app_name", appName);
    info.put("app_version", appVersion);
    return info;
  }

  /**
   * Lists all chunk files in the given directory in order of their chunk file names.
   *
   * @param dir The directory to list the files in.
   *
   * @return A linked list of chunk files.
   */
  public final LinkedList<File> listChunkFiles(final File dir) {
    // listFiles returns null when dir is missing or unreadable, and that case is treated as no
    // chunks.
    final File[] listFiles = dir.listFiles();

    if (listFiles != null) {
      // Sorting by name gives oldest first because of the padded numbering.
      Arrays.sort(listFiles, new Comparator<File>() {
        int compareByName(final File lhs, final File rhs) {
          return lhs.getName().compareTo(rhs.getName());
        }

        @Override
        public int compare(final File o1, final File o2) {
          return compareByName(o1, o2);
        }
      });
      return new LinkedList<>(Arrays.asList(listFiles));
    } else {
      return new LinkedList<>();
    }
  }

  /**
   * Creates the ClientInfo attached to every created event.
   */
  public final ClientInfo createClientInfo(final String appNameArg, final String appVersionArg) {

    String appName = appNameArg;
    String appVersion = appVersionArg;

    // If either value is missing, both are taken from the package info.
    if (appName == null || appVersion == null) {

      final Map appInfo = getAppInfo();
      appName = (String) appInfo.get("app_name");
      appVersion = (String) appInfo.get("app_version");
    }

    int screenWidth = 0;
    int screenHeight = 0;
    // Screen size is read only if consent is Granted at this call; otherwise both stay 0. Later
    // consent changes do not update it.
    if (isGranted()) {
      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      display.getMetrics(dm);
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
    }

    final String MANUFACTURER = Build.MANUFACTURER;
    final String MODEL = Build.MODEL;
    final String LANGUAGE = Locale.getDefault().getLanguage();
    final String COUNTRY = Locale.getDefault().getCountry();
    final String PLATFORM = "Android";

    final String OS_VERSION = Build.VERSION.RELEASE;

    StringBuilder customDataSb = new StringBuilder("");
    // customData is included only if it was set before this call.
    if (this.customData != null && !this.customData.isEmpty()) {
      customDataSb.append(this.customData);
    }
    BufferedReader reader = null;
    try {
      // Lines of /version.txt on the classpath are appended to the custom data without separators.
      reader = new BufferedReader(new InputStreamReader(Tracker.class.getResourceAsStream("/version.txt")));
      String line;
      while ((line = reader.readLine()) != null) {
        customDataSb.append(line);
      }
    } catch (IOException e) {
      Log.e(logTag, "Could not read current version", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // fall through
        }
      }
    }

    // Stays null if the builder throws.
    ClientInfo clientInfo = null;

    try {

      clientInfo = new ClientInfo.ClientInfoBuilder()
          .appName(appName)
          .appVersion(appVersion)
          .manufacturer(MANUFACTURER)
          .model(MODEL)
          .customData(customDataSb.toString())
          .screenWidth(screenWidth).screenHeight(screenHeight)
          .language(LANGUAGE).country(COUNTRY)
          .platform(PLATFORM)
          .osVersion(OS_VERSION)
          .build();
    } catch (Exception e) {
      Log.e(logTag, "Could not create clientInfo", e);
    }

    return clientInfo;
  }

  /**
   * @param timestamp seconds since epoch.
   *
   * @return a session string built from the year and the day of year.
   */
  public final String buildSessionKey(final long timestamp) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(timestamp * 1000L));

    // shift back by three hours
    cal.add(Calendar.HOUR, -3);

    final int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
    // The day of year is not padded, so day 5 of year Y gives Y followed by 5.
    return String.valueOf(cal.get(Calendar.YEAR)) + dayOfYear;
  }

  /**
   * @return the number of lines in the pending chunk or -1 on error.
   */
  public final int countChunkLines(final File input) {
    try (
        InputStream is = new BufferedInputStream(new FileInputStream(input))
    ) {

      int count = 0;
      // This counts newline bytes, so a last line without a newline is not counted. UTF-8
      // multibyte characters never contain the newline byte.
      for (int aChar = is.read(); aChar != -1; aChar = is.read()) {
        count += aChar == '\n' ? 1 : 0;
      }

      return count;
    } catch (IOException e) {
      Log.d(logTag, "countChunkLines: failed", e);
    }

    return -1;
  }

  /**
   * @return the folder that pending data is appended to.
   */
  public final File getPendingDir() {
    // pending and sending share one private app folder, so renameTo between them stays within it.
    return new File(context.getDir("com.etracker.tracking", Context.MODE_PRIVATE), "pending");
  }

  /**
   * @return the folder that pending data is saved before sending.
   */
  public final File getSendingDir() {
    return new File(context.getDir("com.etracker.tracking", Context.MODE_PRIVATE), "sending");
  }

  /**
   * Assemble a device ID from package name and device specific properties.
   *
   * @return An MD5 hash of values for uniquely identifying a device.
   */
  public final String generateUserId(final boolean includeSessionKey) {
    final String packageName = context.getPackageName();
    final String androidId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // An empty session key leaves the id fixed for this package and device id.
    final String sessionKey = includeSessionKey ? buildSessionKey(nowSeconds()) : "";

    final StringBuilder sb = new StringBuilder(32);
    try {
      final MessageDigest md = MessageDigest.getInstance("md5");
      final byte[] digest = md.digest(toUtf8Bytes(packageName + androidId + sessionKey));
      for (final byte b : digest) {
        // The mask gives 0..255, so each of the 16 digest bytes becomes two hex digits, 32
        // characters in all.
        sb.append(String.format("%02x", b & 0xff));
      }
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this is not expected to happen.
      throw new Error(e);
    }

    return sb.toString();
  }

  //
  // Constructors
  //

  /**
   * Constructs a new Tracker and restores the stored values.
   */
  public Tracker(final Context context) {

    this.context = context;

    // settings is static and set here, so static helpers using it need a constructed tracker
    // first.
    settings = SdkConfig.getInstance();
    logTag = settings.getTag();

    // restore stored values
    final SharedPreferences sp = context.getSharedPreferences(settings.getPrefsName(), Context.MODE_PRIVATE);
    // valueOf throws if the stored name is not a ConsentState constant.
    consentState = ConsentState.valueOf(sp.getString(settings.getConsentStateKey(), ConsentState.Unknown.name()));
    storedConsentState = ConsentState.valueOf(sp.getString(settings.getStoredConsentStateKey(), ConsentState.Unknown.name()));
    storedUserId = sp.getString(settings.getUserIdKey(), "");
    started = false;
    enabled = true;
    // Restores a disabled state saved after a 410 response.
    disabled = sp.getBoolean(settings.getDisabledKey(), false);
  }

}
