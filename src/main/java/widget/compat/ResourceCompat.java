/*
 * Static helpers that resolve colour state lists and drawables from resource ids for a given
 * context.
 */
package widget.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int resId) {
        // Delegates to ContextCompat, which chooses the platform call suited to the running API
        // level.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        // Drawables are loaded through ResourceManagerInternal, not directly from the context.
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
