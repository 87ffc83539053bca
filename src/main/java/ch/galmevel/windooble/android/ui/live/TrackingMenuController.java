/*
 * Lets a host expose what tracking-menu code needs: a context, the menu item, a way to invalidate
 * the menu, and a Handler with one settable Runnable slot.
 */
package ch.galmevel.windooble.android.ui.live;

import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;

public interface TrackingMenuController {

    Context getTrackingMenuContext();

    MenuItem getTrackingMenuItem();

    void invalidateTrackingMenu();

    Handler getTrackingMenuHandler();

    void setTrackingMenuRunnable(Runnable runnable);

    Runnable getTrackingMenuRunnable();

}
