package config;

import tracker.TrackerLimits;

/**
 * The tracker's settings: names, limits, the multipart format and the server's addresses.
 */
public final class SdkConfig {

  /**
   * The system property that overrides the endpoint base.
   */
  public static final String ENDPOINT_BASE_PROPERTY = "tracker.endpointBase";

  /**
   * The system property that overrides the account base.
   */
  public static final String ACCOUNT_BASE_PROPERTY = "tracker.accountBase";

  /**
   * The receiver stand-in's address on this machine (stubs/AnalyticsReceiver.java).
   */
  public static final String DEFAULT_BASE = "http://localhost:8765";

  private static final SdkConfig INSTANCE = new SdkConfig();

  private SdkConfig() {
  }

  /**
   * @return the settings.
   */
  public static SdkConfig getInstance() {
    return INSTANCE;
  }

  /**
   * @return the log tag.
   */
  public String getTag() {
    return "Tracker";
  }

  /**
   * @return the name of the shared preferences.
   */
  public String getPrefsName() {
    return "tracker";
  }

  /**
   * @return the preference key of the disabled flag.
   */
  public String getDisabledKey() {
    return "disabled";
  }

  /**
   * @return the preference key of the consent state.
   */
  public String getConsentStateKey() {
    return "consent_state";
  }

  /**
   * @return the preference key of the stored consent state.
   */
  public String getStoredConsentStateKey() {
    return "stored_consent_state";
  }

  /**
   * @return the preference key of the user id.
   */
  public String getUserIdKey() {
    return "user_id";
  }

  /**
   * @return the app id that every event carries.
   */
  public String getAppId() {
    return "tracker-android";
  }

  /**
   * @return the sending interval used by startWithAppCode.
   */
  public int getDefaultIntervalSeconds() {
    return 60;
  }

  /**
   * @return the retry delay that stops further growth.
   */
  public int getMaxRetryDelay() {
    return 600;
  }

  /**
   * @return the maximum number of attempts to send a chunk.
   */
  public int getMaxAttempts() {
    return TrackerLimits.MAX_ATTEMPTS;
  }

  /**
   * @return the delay before the first retry grows.
   */
  public int getInitialDelaySeconds() {
    return TrackerLimits.INITIAL_DELAY_SECONDS;
  }

  /**
   * @return the number of events a chunk holds.
   */
  public int getMaxEventsPerChunk() {
    return TrackerLimits.MAX_EVENTS_PER_CHUNK;
  }

  /**
   * @return the number of pending chunks kept.
   */
  public int getMaxPendingChunks() {
    return TrackerLimits.MAX_PENDING_CHUNKS;
  }

  /**
   * @return the line separator of the multipart body.
   */
  public String getLineSeparator() {
    return "\r\n";
  }

  /**
   * @return the charset of the multipart parts.
   */
  public String getCharset() {
    return "UTF-8";
  }

  /**
   * @return the server's base address for events.
   */
  public String getEndpointBase() {
    return System.getProperty(ENDPOINT_BASE_PROPERTY, DEFAULT_BASE);
  }

  /**
   * @return the path that events are posted to.
   */
  public String getEndpointPath() {
    return "/api/events";
  }

  /**
   * @return the server's base address for accounts.
   */
  public String getAccountBase() {
    return System.getProperty(ACCOUNT_BASE_PROPERTY, DEFAULT_BASE);
  }

  /**
   * @return the account path, {accountKey} standing for the app code.
   */
  public String getAccountPath() {
    return "/api/accounts/{accountKey}";
  }
}
