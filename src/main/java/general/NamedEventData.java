package general;

import event.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of an event named by an area and a name.
 */
public class NamedEventData extends EventData {

  private final String area;
  private final String name;

  /**
   * @param area the event's area.
   * @param name the event's name.
   */
  public NamedEventData(final String area, final String name) {
    this.area = area;
    this.name = name;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return new JSONObject().put("area", area).put("name", name);
  }
}
