package utils.ostools.osx;

/**
 * What the macOS application menu calls: About, Preferences and Quit.
 */
public interface OSXApplicationInterface {

    void about();

    void preferences();

    /**
     * @return true if the application may quit now.
     */
    boolean quit();
}
