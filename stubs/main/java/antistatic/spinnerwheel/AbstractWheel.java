/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.AbstractWheel (Apache-2.0, not served by
 * any Maven registry). Only the members the app calls; the wheel itself is the platform NumberPicker
 * showing the adapter's item texts.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends FrameLayout {

    private final NumberPicker picker;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sets the wheel's height to the given number of rows. */
    public void setVisibleItems(int count) {
        picker.setMinimumHeight(count * Math.round(48 * getResources().getDisplayMetrics().density));
    }

    /** Shows the adapter's items, the first one selected. */
    public void setViewAdapter(WheelViewAdapter adapter) {
        int count = adapter != null ? adapter.getItemsCount() : 0;
        String[] labels = new String[Math.max(count, 1)];
        labels[0] = "";
        for (int i = 0; i < count; i++) {
            labels[i] = String.valueOf(((TextView) adapter.getItem(i, null, this)).getText());
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(0);
    }

    public int getCurrentItem() {
        return picker.getValue();
    }

    public void setCurrentItem(int index) {
        picker.setValue(index);
    }
}
