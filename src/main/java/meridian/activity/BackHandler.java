package meridian.activity;

/**
 * (Android-specific) A subclass of DrawerFragment can send a hint that it wants the activity to handle the
 * back button instead by returning true from handleBackButton()
 *
 *
 */
public interface BackHandler {

    /**
     * The argument is only tested with instanceof, so callers may pass any object, including null.
     */
    boolean handleBackButton(Object invalid);

}
