package event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of one type, written as one JSON line with its app id, timestamp, client info and data.
 */
public abstract class Event {

  private final String type;
  private String appId;
  private long timestamp;
  private EventData data;

  /**
   * @param type  the event's type in its JSON.
   * @param appId the app id that the event carries.
   */
  protected Event(final String type, final String appId) {
    this.type = type;
    this.appId = appId;
  }

  /**
   * @return whether the event has data to track.
   */
  public boolean isValid() {
    return data != null;
  }

  /**
   * @return the event's data, which takes the client info.
   */
  public EventData getData() {
    return data;
  }

  /**
   * @param data the event's data.
   */
  public void setData(final EventData data) {
    this.data = data;
  }

  /**
   * @param timestamp seconds since epoch.
   */
  public void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * @param appId the app id that the event carries.
   */
  public void setAppId(final String appId) {
    this.appId = appId;
  }

  /**
   * @return the event as one line of JSON.
   */
  public String toJson() throws JSONException {
    return new JSONObject()
        .put("type", type)
        .put("app_id", appId)
        .put("timestamp", timestamp)
        .put("client_info", data.getClientInfo().toJson())
        .put("data", data.toJson())
        .toString();
  }
}
