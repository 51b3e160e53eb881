package screen;

/**
 * A screen of the app, named as it is to be tracked.
 */
public class Screen {

  private final String name;

  /**
   * @param name the screen's name.
   */
  public Screen(final String name) {
    this.name = name;
  }

  /**
   * @return the screen's name.
   */
  public String getName() {
    return name;
  }
}
