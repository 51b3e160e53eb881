package event;

import client.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of an event, with the client info that it is sent with.
 */
public abstract class EventData {

  private ClientInfo clientInfo;

  /**
   * @param clientInfo the client info to send the data with.
   */
  public void setClientInfo(final ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
  }

  /**
   * @return the client info to send the data with.
   */
  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  /**
   * @return the data's own fields as JSON.
   */
  public abstract JSONObject toJson() throws JSONException;
}
