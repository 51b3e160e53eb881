/*
 * Holds fixed limits for retries, delays, chunk sizes and sessions as boxed Integer constants.
 */
package tracker;

/**
 * An abstract class holding the tracker's limit constants.
 */
public abstract class TrackerLimits {

  //
  // Limit constants
  //

  public final static Integer MAX_ATTEMPTS = 10;
  public final static Integer MIN_DELAY_SECONDS = 1;
  public static final Integer INITIAL_DELAY_SECONDS = 12;
  public final static Integer MAX_EVENTS_PER_CHUNK = 100;
  /**
   * Shares the per-chunk maximum, so it is 100.
   */
  public final static Integer DEFAULT_MAX_EVENTS = MAX_EVENTS_PER_CHUNK;
  /**
   * Six hours in minutes: 6 * 60 = 360.
   */
  public final static Integer SESSION_LENGTH_MINUTES = 6 * 60;
  public final static Integer MAX_PENDING_CHUNKS = 3;
}
