/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.WheelVerticalView (Apache-2.0, not served
 * by any Maven registry): the vertical wheel used in layouts; see AbstractWheel.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
