package screenview;

import event.Event;

/**
 * A screen view event.
 */
public class ScreenViewEvent extends Event {

  /**
   * @param appId the app id that the event carries.
   */
  public ScreenViewEvent(final String appId) {
    super("screen_view", appId);
  }
}
