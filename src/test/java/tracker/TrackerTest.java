/*
 * Tests the tracker as an app calls it, reading back the JSON lines of the chunk files in its
 * pending directory and the multipart bodies that a local HttpServer receives. Each test gets a
 * fresh server on a free loopback port, points the endpoint base property at it, clears the
 * singleton and builds a new tracker; tearDown stops the tracker and server and clears the
 * property. Tracking and sending run on the tracker's operation and sending queues, so tests call
 * drain before reading files or bodies. The status field picks the server's answer, and received
 * keeps each body in the order it arrived.
 */
package tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import config.SdkConfig;
import screen.Screen;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the tracker as an app calls them, read back from the chunk files it writes and from
 * a server inside the test that takes its uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

  private Context context;
  private Tracker tracker;
  private HttpServer server;
  /** The status that the server answers. */
  private volatile int status = 200;
  /** The bodies that the server received. */
  private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port, so no fixed port is needed; a backlog of 0 takes
    // the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The context path comes from the same config the tracker reads, so the posts land in this
    // handler; any other path gets no handler.
    server.createContext(SdkConfig.getInstance().getEndpointPath(), exchange -> {
      received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A length of -1 sends the status with no body; status is volatile because this handler runs
      // on the server's thread while tests write it.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    // Set before the tracker is built and started, so getEndpointBase returns this server's
    // address in place of the default.
    System.setProperty(SdkConfig.ENDPOINT_BASE_PROPERTY, "http://localhost:" + server.getAddress().getPort());
    context = RuntimeEnvironment.getApplication();
    // Without this, getInstance would hand back the tracker of an earlier test.
    Tracker.instance = null;
    tracker = Tracker.getInstance(context);
  }

  @After
  public void tearDown() {
    tracker.stop();
    server.stop(0);
    // Cleared so that no later test posts to this test's stopped server.
    System.clearProperty(SdkConfig.ENDPOINT_BASE_PROPERTY);
  }

  /** Waits until the tasks queued so far, and the ones they queue, have run. */
  private void drain() throws Exception {
    // Waiting on an empty task's future covers the tasks submitted before it; a second round
    // covers work that those tasks passed on to the other queue. Each get throws a
    // TimeoutException after 10 seconds.
    for (int i = 0; i < 2; i++) {
      tracker.operationQueue.submit(() -> { }).get(10, TimeUnit.SECONDS);
      tracker.sendingQueue.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
  }

  private static List<JSONObject> readEvents(final File dir) throws Exception {
    final List<JSONObject> events = new ArrayList<>();
    final File[] chunks = dir.listFiles();
    // listFiles gives null when the directory does not exist, which counts as no events.
    if (chunks != null) {
      for (final File chunk : chunks) {
        // Each line of a chunk is one event's JSON, so a chunk of three lines yields three
        // objects.
        for (final String line : Files.readAllLines(chunk.toPath(), StandardCharsets.UTF_8)) {
          events.add(new JSONObject(line));
        }
      }
    }
    return events;
  }

  private List<JSONObject> pendingEvents() throws Exception {
    drain();
    return readEvents(tracker.getPendingDir());
  }

  /** Starts with no interval and waits until the start's own send request has run. */
  private void start(final ConsentState state) throws Exception {
    tracker.setConsentState(state);
    // An interval of 0 leaves chunks in the pending directory until a send is requested, so tests
    // can read them there.
    tracker.startWithAppCodeAndInterval("code", 0);
    drain();
  }

  /** Starts with consent Granted, tracks through the given job and returns its one event. */
  private JSONObject trackOne(final Runnable job) throws Exception {
    start(ConsentState.Granted);
    job.run();
    final List<JSONObject> events = pendingEvents();
    assertEquals(1, events.size());
    return events.get(0);
  }

  @Test
  public void startBuildsClientInfoFromThePackageAndStopEndsTracking() throws Exception {
    final JSONObject info = trackOne(tracker::trackAppStart).getJSONObject("client_info");
    // With no app name given, the app code is the package's label, and no app version is written.
    assertEquals(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString(),
        info.getString("app_code"));
    assertFalse(info.has("app_version"));
    assertEquals("Android", info.getString("platform"));
    assertEquals(320, info.getInt("screen_width"));
    assertEquals(470, info.getInt("screen_height"));
    // The custom data ends in "1.0.0"; customDataSetBeforeStartStandsInEveryEvent shows a value
    // set with setCustomData coming before it.
    assertEquals("1.0.0", info.getString("custom_data"));

    // After stop, tracking writes nothing: the pending directory still holds the one event from
    // before.
    tracker.stop();
    assertFalse(tracker.started);
    tracker.trackAppStart();
    assertEquals(1, readEvents(tracker.getPendingDir()).size());
  }

  @Test
  public void givenAppNameAndVersionReplaceThePackages() throws Exception {
    // The given name and version go into app_code and app_version in place of what is read from
    // the package.
    tracker.startTracker("code", 0, "Shop", "2.1");
    assertEquals("Shop", tracker.clientInfo.toJson().getString("app_code"));
    assertEquals("2.1", tracker.clientInfo.toJson().getString("app_version"));
  }

  @Test
  public void emptyAppCodeThrowsAndASavedDisabledFlagKeepsTheTrackerFromStarting() {
    try {
      // An empty app code throws IllegalArgumentException and leaves the tracker unstarted.
      tracker.startWithAppCode("");
      throw new AssertionError("an empty app code was taken");
    } catch (IllegalArgumentException expected) {
      assertFalse(tracker.started);
    }

    // The flag is saved, then a new instance reads it back and refuses to start even with a valid
    // code.
    tracker.disabled = true;
    tracker.saveDisabledFlag();
    Tracker.instance = null;
    tracker = Tracker.getInstance(context);
    tracker.startWithAppCode("code");
    assertFalse(tracker.started);
  }

  @Test
  public void consentIsSavedRestoredAndChangesTheUserId() {
    tracker.setConsentState(ConsentState.Denied);
    final String deniedUserId = tracker.userId;
    tracker.setConsentState(ConsentState.Granted);
    assertNotEquals(deniedUserId, tracker.userId);
    // A new Tracker reads the consent state that setConsentState saved.
    assertEquals(ConsentState.Granted, new Tracker(context).getConsentState());
  }

  @Test
  public void onlyGrantedAndNotRequiredLetEventsThrough() throws Exception {
    // Unknown and Denied both drop events, so nothing is written until NotRequired.
    start(ConsentState.Unknown);
    tracker.trackAppStart();
    tracker.setConsentState(ConsentState.Denied);
    tracker.trackAppStart();
    assertEquals(0, pendingEvents().size());

    tracker.setConsentState(ConsentState.NotRequired);
    tracker.trackAppStart();
    final List<JSONObject> events = pendingEvents();
    assertEquals(1, events.size());
    // The screen size is read only with consent Granted at start.
    assertEquals(0, events.get(0).getJSONObject("client_info").getInt("screen_width"));
  }

  @Test
  public void trackScreenViewWritesTheScreen() throws Exception {
    final JSONObject event = trackOne(() -> tracker.trackScreenView(new Screen("Home")));
    assertEquals("screen_view", event.getString("type"));
    assertEquals("Home", event.getJSONObject("data").getString("screen_name"));
  }

  @Test
  public void trackCustomEventWritesAreaAndName() throws Exception {
    final JSONObject event = trackOne(() -> tracker.trackCustomEvent("menu", "open"));
    assertEquals("custom", event.getString("type"));
    assertEquals("menu", event.getJSONObject("data").getString("area"));
    assertEquals("open", event.getJSONObject("data").getString("name"));
  }

  @Test
  public void trackAppStartWritesAnAppStartEvent() throws Exception {
    assertEquals("app_start", trackOne(tracker::trackAppStart).getString("type"));
  }

  @Test
  public void trackCommerceEventWritesItsFields() throws Exception {
    final JSONObject event = trackOne(() -> tracker.trackCommerceEvent("shoe", "shoes", "9.99", "sale", "2", "t1"));
    assertEquals("commerce", event.getString("type"));
    final JSONObject data = event.getJSONObject("data");
    assertEquals("shoe", data.getString("product"));
    assertEquals("shoes", data.getString("category"));
    assertEquals("9.99", data.getString("price"));
    assertEquals("sale", data.getString("promotion"));
    assertEquals("2", data.getString("quantity"));
    assertEquals("t1", data.getString("transaction"));
  }

  @Test
  public void emptyInputsAreIgnored() throws Exception {
    start(ConsentState.Granted);
    tracker.trackScreenView(null);
    tracker.trackCustomEvent("", "open");
    // A commerce event needs both product and category; either one empty or null drops it.
    tracker.trackCommerceEvent("", "shoes", null, null, null, null);
    tracker.trackCommerceEvent("shoe", null, null, null, null, null);
    assertEquals(0, pendingEvents().size());
  }

  @Test
  public void customDataSetBeforeStartStandsInEveryEvent() throws Exception {
    tracker.setCustomData("abc");
    final JSONObject event = trackOne(tracker::trackAppStart);
    assertEquals("abc1.0.0", event.getJSONObject("client_info").getString("custom_data"));
  }

  @Test
  public void eventsAreCompletedAndWrittenAsLinesOfANumberedPendingChunk() throws Exception {
    final long before = Tracker.nowSeconds();
    final JSONObject event = trackOne(tracker::trackAppStart);
    assertTrue(new File(tracker.getPendingDir(), "000000000").isFile());
    assertEquals(SdkConfig.getInstance().getAppId(), event.getString("app_id"));
    assertTrue(event.getLong("timestamp") >= before);
    assertEquals("Android", event.getJSONObject("client_info").getString("platform"));
  }

  @Test
  public void aHundredEventsFillAChunkAndOnlyTheNewestThreeChunksStay() throws Exception {
    start(ConsentState.Granted);
    // With 100 events to a chunk, 301 events fill chunks 0 to 2 and put event 300 alone in chunk
    // 3; only the newest three are kept, so chunk 0 with events 0 to 99 is deleted.
    for (int i = 0; i < 301; i++) {
      tracker.trackCustomEvent("area", String.valueOf(i));
    }
    drain();
    final String[] names = tracker.getPendingDir().list();
    Arrays.sort(names);
    // Names are padded to nine digits, so sorting them as strings orders them by number.
    assertEquals("[000000001, 000000002, 000000003]", Arrays.toString(names));
    assertEquals(100, tracker.countChunkLines(new File(tracker.getPendingDir(), "000000001")));
    assertEquals(1, tracker.countChunkLines(new File(tracker.getPendingDir(), "000000003")));
    // The first line of chunk 1 is event 100, the oldest event that was not dropped.
    assertEquals("100", new JSONObject(Files.readAllLines(new File(tracker.getPendingDir(), "000000001").toPath()).get(0))
        .getJSONObject("data").getString("name"));
  }

  @Test
  public void chunksOutliveStopAndRestart() throws Exception {
    trackOne(tracker::trackAppStart);
    tracker.stop();
    // Restarting reads the chunk left on disk and sends it, here with no send request.
    tracker.startWithAppCodeAndInterval("code", 0);
    drain();
    // The restart loads the chunk and sends it.
    assertEquals("app_start", sentEvents(received.poll()).getJSONObject(0).getString("type"));
  }

  /** @return the part of a multipart body with the given name. */
  private static String part(final String body, final String name) {
    final String head = "name=\"" + name + "\"";
    // The value starts after the blank line that follows the name's header and ends before the
    // CRLF that comes before the next boundary; "name=\"et\"\r\n\r\ncode\r\n--b" gives "code".
    final int start = body.indexOf("\r\n\r\n", body.indexOf(head)) + 4;
    return body.substring(start, body.indexOf("\r\n--", start));
  }

  private static JSONArray sentEvents(final String body) throws Exception {
    return new JSONArray(part(body, "events"));
  }

  /** Tracks one event and requests sending it while the server answers the given status. */
  private void sendOne(final int answer) throws Exception {
    status = answer;
    tracker.trackAppStart();
    tracker.requestSendChunks();
    drain();
  }

  private boolean chunksLeft() {
    // The sending directory exists while a chunk waits to be sent again; both it and pending must
    // be empty for nothing to be left.
    return tracker.getSendingDir().exists() || tracker.getPendingDir().list().length > 0;
  }

  @Test
  public void requestSendChunksPostsThePendingChunksAndDeletesThem() throws Exception {
    start(ConsentState.Granted);
    tracker.trackScreenView(new Screen("Home"));
    tracker.trackAppStart();
    tracker.requestSendChunks();
    drain();
    // poll returns null if no body arrived; drain has already waited for the send.
    final String body = received.poll();
    assertEquals("code", part(body, "et"));
    assertEquals(tracker.userId, part(body, "user_id"));
    final JSONArray events = sentEvents(body);
    assertEquals(2, events.length());
    // Events are sent in the order they were tracked.
    assertEquals("screen_view", events.getJSONObject(0).getString("type"));
    assertEquals("app_start", events.getJSONObject(1).getString("type"));
    assertFalse(chunksLeft());
  }

  @Test
  public void aPositiveIntervalSendsThePendingChunksByItself() throws Exception {
    tracker.setConsentState(ConsentState.Granted);
    tracker.startWithAppCodeAndInterval("code", 1);
    drain();
    tracker.trackAppStart();
    assertEquals("app_start", sentEvents(received.poll(30, TimeUnit.SECONDS)).getJSONObject(0).getString("type"));
  }

  @Test
  public void badRequestDropsTheChunkWhileForbiddenAndGoneDisableTheTracker() throws Exception {
    start(ConsentState.Granted);
    // 400 drops the chunk but keeps the tracker enabled.
    sendOne(400);
    assertFalse(chunksLeft());
    assertFalse(tracker.disabled);

    sendOne(403);
    assertFalse(chunksLeft());
    assertTrue(tracker.disabled);
    // After 403 the tracker is disabled but the flag is not saved, so a new Tracker starts
    // enabled.
    assertFalse(new Tracker(context).disabled);

    tracker.stop();
    // A fresh instance is needed because the disabled one does not track.
    Tracker.instance = null;
    tracker = Tracker.getInstance(context);
    start(ConsentState.Granted);
    sendOne(410);
    assertFalse(chunksLeft());
    assertTrue(tracker.disabled);
    // After 410 the disabled flag is saved as well, so a new Tracker reads it as disabled.
    assertTrue(new Tracker(context).disabled);
  }

  @Test
  public void aFailedSendKeepsTheChunkForARetryAfterAGrowingDelay() throws Exception {
    start(ConsentState.Granted);
    // 500 keeps the chunk in the sending directory, counts one failed attempt and grows the retry
    // delay past its initial value.
    sendOne(500);
    assertTrue(tracker.getSendingDir().exists());
    assertEquals(1, tracker.failedAttempts);
    assertTrue(tracker.retryDelaySeconds > SdkConfig.getInstance().getInitialDelaySeconds());

    // What the scheduler runs when the delay is over.
    status = 200;
    new ScheduledSendTask(tracker, false).run();
    drain();
    // Two bodies: the one answered 500 and the retry answered 200.
    assertEquals(2, received.size());
    assertFalse(chunksLeft());
  }

  @Test
  public void aRefusedConnectionKeepsTheChunkUntilTheLastAttempt() throws Exception {
    start(ConsentState.Granted);
    // With the server stopped the connection is refused, which counts as a failed attempt like an
    // error status.
    server.stop(0);
    sendOne(200);
    assertTrue(tracker.getSendingDir().exists());
    assertEquals(1, tracker.failedAttempts);

    // Setting the count to the maximum makes the next failure the last one, after which the chunk
    // is deleted rather than kept.
    tracker.failedAttempts = SdkConfig.getInstance().getMaxAttempts();
    new ScheduledSendTask(tracker, false).run();
    drain();
    assertFalse(chunksLeft());
  }

  @Test
  public void aServerThatNeverAnswersTimesOutAndKeepsTheChunkForARetry() throws Exception {
    start(ConsentState.Granted);
    // Connections wait in the backlog, as nothing accepts them, and no answer ever comes.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Set directly after start, so this send goes to the silent socket instead of the test
      // server.
      tracker.endpointUrl = "http://localhost:" + silent.getLocalPort() + "/";
      tracker.trackAppStart();
      tracker.requestSendChunks();
      tracker.operationQueue.submit(() -> { }).get(10, TimeUnit.SECONDS);
      // Gives the send up to 90 seconds to time out; get throws a TimeoutException if it is still
      // waiting by then.
      tracker.sendingQueue.submit(() -> { }).get(90, TimeUnit.SECONDS);
    }
    assertTrue(tracker.getSendingDir().exists());
    assertEquals(1, tracker.failedAttempts);
  }
}
