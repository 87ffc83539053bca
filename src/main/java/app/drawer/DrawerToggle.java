/*
 * Drives the action bar's home indicator from a DrawerLayout's start drawer. It listens to drawer
 * events, turns slide offsets into a progress value held by the inner SlideDrawable, and sets the
 * matching open or close content description. The drawer image is wrapped once in SlideDrawable,
 * which draws itself shifted sideways by progress times a fixed fraction of its width. syncState
 * installs that drawable as the home-as-up indicator, and onOptionsItemSelected turns home taps
 * into opening or closing the drawer.
 */
package app.drawer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public abstract class DrawerToggle implements DrawerLayout.DrawerListener {
    private static final int[] THEME_ATTRS = new int[]{android.R.attr.homeAsUpIndicator};

    private final int drawerImageRes;
    private final int closeDrawerDescRes;
    private final int openDrawerDescRes;
    private boolean drawerIndicatorEnabled = true;
    private boolean upIndicatorLoaded;
    private Drawable drawerImage;
    private Drawable upIndicator;
    final Activity activity;
    private final DrawerLayout drawerLayout;
    private SlideDrawable slider;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerDescRes, int closeDrawerDescRes) {
        // Slide animation is turned on only when the native indicator is not supported, that is
        // when either the app's target SDK or the device's SDK is below Lollipop.
        this(activity, drawerLayout, !supportsNativeIndicator(activity), drawerImageRes, openDrawerDescRes, closeDrawerDescRes);
    }

    private static boolean supportsNativeIndicator(Context context) {
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Reads homeAsUpIndicator through the action bar style, using the action bar's themed context
     * or the activity when there is no action bar. The TypedArray is recycled before returning,
     * and the result is null if the theme sets no drawable.
     */
    private Drawable getThemeUpIndicator() {
        ActionBar actionBar = activity.getActionBar();
        Context context = actionBar != null ? actionBar.getThemedContext() : activity;
        TypedArray a = context.obtainStyledAttributes(null, THEME_ATTRS, android.R.attr.actionBarStyle, 0);
        Drawable result = a.getDrawable(0);
        a.recycle();
        return result;
    }

    private void setActionBarDescription(int contentDescRes) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }

    private void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(upDrawable);
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View view, float rawOffset) {
        float offset = slider.getProgress();

        // Before the halfway point progress can only fall, and after it progress can only rise.
        // Example: progress 0.2 and rawOffset 0.75 give max(0.2, 0.25 * 2) = 0.5, while progress
        // 0.5 and rawOffset 0.3 give min(0.5, 0.6) = 0.5.
        rawOffset = rawOffset > 0.5f ? Math.max(offset, Math.max(0.f, rawOffset - .5f) * 2) : Math.min(offset, rawOffset * 2);

        slider.setProgress(rawOffset);
    }

    @Override
    public void onDrawerOpened(View view) {
        slider.setProgress(1);
        if (drawerIndicatorEnabled) {
            setActionBarDescription(openDrawerDescRes);
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        slider.setProgress(0);
        if (drawerIndicatorEnabled) {
            setActionBarDescription(closeDrawerDescRes);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (!upIndicatorLoaded) {
            upIndicator = getThemeUpIndicator();
        }

        // The drawable is read again so that resources depending on the new configuration are
        // picked up before syncState runs.
        drawerImage = androidx.core.content.ContextCompat.getDrawable(activity, drawerImageRes);

        syncState();
    }

    /**
     * Toggles the drawer when the home item is selected.
     *
     * @param item the selected menu item
     * @return true if the item was handled
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        if (item.getItemId() == android.R.id.home && drawerIndicatorEnabled) {
            // isDrawerVisible is also true for a partly open drawer, so a tap during a slide
            // closes it.
            if (drawerLayout.isDrawerVisible(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }

            // Home taps are consumed only while the drawer indicator is enabled; otherwise false
            // lets the activity handle them.
            return true;
        }
        return false;
    }

    /**
     * Synchronizes the indicator and its content description with the drawer's open state.
     */
    public void syncState() {
        slider.setProgress(drawerLayout.isDrawerOpen(Gravity.START) ? 1 : 0);
        if (drawerIndicatorEnabled) {
            setActionBarUpIndicator(slider, drawerLayout.isDrawerOpen(Gravity.START)
                    ? openDrawerDescRes : closeDrawerDescRes);
        }
    }

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, boolean animate, int drawerImageRes,
                        int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.closeDrawerDescRes = openDrawerContentDescRes;
        this.openDrawerDescRes = closeDrawerContentDescRes;
        upIndicator = getThemeUpIndicator();
        drawerImage = androidx.core.content.ContextCompat.getDrawable(activity, drawerImageRes);
        slider = new SlideDrawable(drawerImage);
        // The offset is the fraction of the width the drawable moves at full progress: a third
        // when animating, none otherwise.
        slider.setOffset(animate ? .33333333f : 0);
    }

    /**
     * Wraps the drawer image with zero inset; progress and offset changes both call invalidateSelf
     * so the next draw uses the new values.
     */
    private class SlideDrawable extends InsetDrawable implements Drawable.Callback {
        private final boolean flipped;
        private final Rect bounds;
        private float offset;
        private float progress;

        SlideDrawable(Drawable wrapped) {
            super(wrapped, 0);
            flipped = true;
            bounds = new Rect();
        }

        public float getProgress() {
            return progress;
        }

        public void setOffset(float offset) {
            this.offset = offset;
            invalidateSelf();
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            copyBounds(bounds);
            // The canvas is saved so that restore undoes the translation and any mirroring after
            // drawing.
            canvas.save();

            final int direction = ViewCompat.getLayoutDirection(activity.getWindow().getDecorView())
                    == View.LAYOUT_DIRECTION_RTL ? -1 : 1;

            final int width = bounds.width();

            // Example: offset 1/3, width 48 px and progress 1 move the image 16 px left in
            // left-to-right layouts, and 16 px right when direction is -1.
            canvas.translate(-offset * width * progress * direction, 0);

            // Mirror the drawable in right-to-left layouts unless it is already flipped.
            if (direction == -1 && !flipped) {
                canvas.translate(width, 0);
                canvas.scale(-1, 1);
            }

            super.draw(canvas);
            canvas.restore();
        }
    }
}
