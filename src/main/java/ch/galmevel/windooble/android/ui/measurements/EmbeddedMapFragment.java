/*
 * Extends the Google Maps support fragment so that a transparent frame laid over the whole map
 * reports presses and releases to the listener given through setListener. onCreateView adds this
 * frame to the view the superclass builds, and every touch still reaches the map underneath.
 */
package ch.galmevel.windooble.android.ui.measurements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class EmbeddedMapFragment extends SupportMapFragment {

    private OnTouchListener listener;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        // Added last and sized MATCH_PARENT, so it covers the map and sees each touch that reaches
        // the map's view group.
        TouchableWrapper touchableWrapper = new TouchableWrapper(this.getActivity());
        touchableWrapper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) view).addView(touchableWrapper,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only down and up are reported, so one tap or drag gives two callbacks; moves and
            // cancels give none.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    listener.onTouch();
                    break;
            }
            // Passing the event on through super keeps map panning and zooming working.
            return super.dispatchTouchEvent(event);
        }
    }
}
