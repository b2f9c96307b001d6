package meridian.support;

/**
 * When a MenuItem with a CollapsibleActionView is expanded or collapsed and the
 * item has an associated CollapsibleActionView that implements this interface,
 * the listener methods will be invoked.
 *
 */
public interface CollapsibleActionView {

    /**
     * Called when the {@link android.view.MenuItem} this view is associated with has been
     * expanded and this view is becoming visible to the user.
     */
    void onActionViewExpanded();

    /**
     * Called when the {@link android.view.MenuItem} this view is associated with has been
     * collapsed and this view is about to be hidden from the user.
     */
    void onActionViewCollapsed();
}
