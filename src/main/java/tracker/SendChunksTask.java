package tracker;

/**
 * A runnable class that sends all pending chunks. Will schedule the next
 * send after an execution, if the "repeat" parameter was set.
 */
public class SendChunksTask implements Runnable {

  /**
   * A reference to the caller. We need to access the tracker and the "repeat"
   * parameter.
   */
  public final ScheduledSendTask scheduledSendTask;

  /**
   * Constructor taking the caller as parameter.
   * @param scheduledSendTask the task that scheduled this one.
   */
  public SendChunksTask(final ScheduledSendTask scheduledSendTask) {
    this.scheduledSendTask = scheduledSendTask;
  }

  @Override
  public void run() {
    // This executes on the operation queue thread, which movePendingToSending requires; the upload
    // itself then moves to the sending queue.
    Tracker.runSendPendingChunks(scheduledSendTask.tracker, scheduledSendTask.repeat);
  }
}
