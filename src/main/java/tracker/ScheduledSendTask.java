/*
 * Runs on the tracker's scheduler and hands the send to the operation queue, where pending chunks
 * must be moved.
 */
package tracker;

/**
 * Assigns a {@link SendChunksTask} to the {@link Tracker#operationQueue}.
 */
public class ScheduledSendTask implements Runnable {

  public final Tracker tracker;
  /**
   * When true, sending reschedules itself after the tracker's interval.
   */
  public final boolean repeat;

  public ScheduledSendTask(final Tracker tracker, final boolean repeat) {
    this.tracker = tracker;
    this.repeat = repeat;
  }

  @Override
  public void run() {
    this.tracker.operationQueue.submit(new SendChunksTask(this));
  }
}
