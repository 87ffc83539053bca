/*
 * Supplies a list adapter for dialog rows that shows each string in the platform's
 * select_dialog_item layout with a drawable resource on its left, taken from a parallel list at
 * the same position and spaced 12 dp from the text.
 */
package ch.galmevel.windooble.android.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    /**
     * Drawable resource IDs, one per item at the same index; the list needs at least as many
     * entries as there are items, and an entry of 0 leaves that row without an icon.
     */
    private List<Integer> images;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
        super(context, android.R.layout.select_dialog_item, items);
        this.images = images;
    }

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, items);
        // Arrays.asList wraps the given array rather than copying it, so later writes to that
        // array change the icons shown.
        this.images = Arrays.asList(images);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
        // The dp value is converted on each call, so 12 dp gives 36 px on a display with density
        // 3.
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12,
                        getContext().getResources().getDisplayMetrics()
                )
        );
        return v;
    }

}
