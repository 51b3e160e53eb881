package client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an event tells of the app and the device that sent it.
 */
public final class ClientInfo {

  /** A snapshot that no builder changes any more. */
  private final ClientInfoBuilder values;

  private ClientInfo(final ClientInfoBuilder values) {
    this.values = values;
  }

  /**
   * @return the client info as JSON; null values are left out.
   */
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .put("app_code", values.appName)
        .put("app_version", values.appVersion)
        .put("manufacturer", values.manufacturer)
        .put("model", values.model)
        .put("custom_data", values.customData)
        .put("screen_width", values.screenWidth)
        .put("screen_height", values.screenHeight)
        .put("language", values.language)
        .put("country", values.country)
        .put("platform", values.platform)
        .put("os_version", values.osVersion);
  }

  /**
   * Builds a {@link ClientInfo}.
   */
  public static final class ClientInfoBuilder {

    private String appName;
    private String appVersion;
    private String manufacturer;
    private String model;
    private String customData;
    private int screenWidth;
    private int screenHeight;
    private String language;
    private String country;
    private String platform;
    private String osVersion;

    /**
     * Starts with no values.
     */
    public ClientInfoBuilder() {
    }

    /**
     * Starts with the values of the given client info.
     *
     * @param source the client info to copy.
     */
    public ClientInfoBuilder(final ClientInfo source) {
      this(source.values);
    }

    private ClientInfoBuilder(final ClientInfoBuilder source) {
      appName = source.appName;
      appVersion = source.appVersion;
      manufacturer = source.manufacturer;
      model = source.model;
      customData = source.customData;
      screenWidth = source.screenWidth;
      screenHeight = source.screenHeight;
      language = source.language;
      country = source.country;
      platform = source.platform;
      osVersion = source.osVersion;
    }

    /**
     * @param value the app's name.
     * @return this builder.
     */
    public ClientInfoBuilder appName(final String value) {
      appName = value;
      return this;
    }

    /**
     * @param value the app's version.
     * @return this builder.
     */
    public ClientInfoBuilder appVersion(final String value) {
      appVersion = value;
      return this;
    }

    /**
     * @param value the device's manufacturer.
     * @return this builder.
     */
    public ClientInfoBuilder manufacturer(final String value) {
      manufacturer = value;
      return this;
    }

    /**
     * @param value the device's model.
     * @return this builder.
     */
    public ClientInfoBuilder model(final String value) {
      model = value;
      return this;
    }

    /**
     * @param value the app's custom data.
     * @return this builder.
     */
    public ClientInfoBuilder customData(final String value) {
      customData = value;
      return this;
    }

    /**
     * @param value the screen's width in pixels.
     * @return this builder.
     */
    public ClientInfoBuilder screenWidth(final int value) {
      screenWidth = value;
      return this;
    }

    /**
     * @param value the screen's height in pixels.
     * @return this builder.
     */
    public ClientInfoBuilder screenHeight(final int value) {
      screenHeight = value;
      return this;
    }

    /**
     * @param value the locale's language.
     * @return this builder.
     */
    public ClientInfoBuilder language(final String value) {
      language = value;
      return this;
    }

    /**
     * @param value the locale's country.
     * @return this builder.
     */
    public ClientInfoBuilder country(final String value) {
      country = value;
      return this;
    }

    /**
     * @param value the platform's name.
     * @return this builder.
     */
    public ClientInfoBuilder platform(final String value) {
      platform = value;
      return this;
    }

    /**
     * @param value the operating system's version.
     * @return this builder.
     */
    public ClientInfoBuilder osVersion(final String value) {
      osVersion = value;
      return this;
    }

    /**
     * @return a new client info with this builder's values.
     */
    public ClientInfo build() {
      return new ClientInfo(new ClientInfoBuilder(this));
    }
  }
}
