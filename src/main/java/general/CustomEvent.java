package general;

import event.Event;

/**
 * A custom event.
 */
public class CustomEvent extends Event {

  /**
   * @param appId the app id that the event carries.
   */
  public CustomEvent(final String appId) {
    super("custom", appId);
  }
}
