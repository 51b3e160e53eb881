package commerce;

import event.Event;

/**
 * A commerce event.
 */
public class CommerceEvent extends Event {

  /**
   * @param appId the app id that the event carries.
   */
  public CommerceEvent(final String appId) {
    super("commerce", appId);
  }
}
