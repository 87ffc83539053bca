/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapters.WheelViewAdapter (Apache-2.0,
 * not served by any Maven registry): what a wheel asks of its adapter.
 */
package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
