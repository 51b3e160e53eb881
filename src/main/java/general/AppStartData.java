package general;

import event.EventData;

import org.json.JSONObject;

/**
 * The data of an app start event, which has no fields of its own.
 */
public class AppStartData extends EventData {

  @Override
  public JSONObject toJson() {
    return new JSONObject();
  }
}
