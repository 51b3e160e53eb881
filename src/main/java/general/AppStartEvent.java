package general;

import event.Event;

/**
 * An app start event.
 */
public class AppStartEvent extends Event {

  /**
   * @param appId the app id that the event carries.
   */
  public AppStartEvent(final String appId) {
    super("app_start", appId);
  }
}
