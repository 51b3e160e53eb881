package screenview;

import event.EventData;
import screen.Screen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of a screen view event: the screen that was viewed.
 */
public class ScreenViewEventData extends EventData {

  private final Screen screen;

  /**
   * @param screen the screen that was viewed.
   */
  public ScreenViewEventData(final Screen screen) {
    this.screen = screen;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return new JSONObject().put("screen_name", screen.getName());
  }
}
