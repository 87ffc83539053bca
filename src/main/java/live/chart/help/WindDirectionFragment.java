/*
 * Shows wind direction as a rotating arrow and, in the lite version, also as text.
 * setWindDirection drives both. rotateArrow offsets the bearing and animates the arrow toward the
 * whole-turn shift nearest its current rotation. showDirectionText prints the opposite bearing.
 * The lite version swaps the arrow drawable and uses a different offset and a slower animation,
 * and the other versions hide the text container.
 */
package live.chart.help;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util2.MeasurementViews;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;

public class WindDirectionFragment extends Fragment {
	private TextView directionValueView;
	private ImageView arrowView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_live_chart_help_wind_direction, container, false);

		directionValueView = view.findViewById(R.id.live_chart_help_wind_direction_value);
		View valueContainer = view.findViewById(R.id.live_chart_help_wind_direction_value_container);
		arrowView = view.findViewById(R.id.live_chart_help_wind_direction);
		if (Application.isLiteVersion()) {
			Drawable arrowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.wind_direction);
			arrowView.setImageDrawable(arrowDrawable);
		}

		// Outside the lite version the text is hidden, so showDirectionText still sets it but it
		// is not visible.
		if (!Application.isLiteVersion() && valueContainer != null) {
			valueContainer.setVisibility(View.GONE);
		}

		return view;
	}

	private void rotateArrow(float direction) {
		if (arrowView == null) {
			return;
		}

		long duration = 150;
		// Outside the lite version, a direction of 30 gives 30 - 90 + 360 = 300. The lite version
		// subtracts 45 instead, so 30 gives 345, animated over 750 ms rather than 150.
		float newDirection = direction - 90 + 360;
		if (Application.isLiteVersion()) {
			newDirection = direction - 45 + 360;
			duration = 750;
		}

		float currentRotation = arrowView.getRotation();

		// Shifts the target by whole turns to the one closest to the current rotation, which
		// itself is never normalized. Example: current 650, target 300: 660 is 10 away and
		// 300 is 350 away, so 660 is used.
		newDirection += 360 * Math.round((currentRotation - newDirection) / 360f);
		// The target is compared with the same target one turn higher, and the nearer one to the
		// current rotation is kept, with the higher one winning a tie. For example, current 650
		// and target 660 give 1020 (370 away) against 660 (10 away), so 660 stays.
		float firstOption = 360 + newDirection;
		float secondOption = newDirection;

		float firstDistance = Math.abs(firstOption - currentRotation);
		float secondDistance = Math.abs(secondOption - currentRotation);

		if (firstDistance <= secondDistance) {
			newDirection = firstOption;
		} else {
			newDirection = secondOption;
		}

		arrow(newDirection, duration);
	}

	private void arrow(float newDirection, long duration) {
		arrowView.animate()
				.setDuration(duration)
				.rotation(newDirection)
				.start();
	}

	private void showDirectionText(final float direction) {
		if (directionValueView == null) {
			return;
		}

		// Shows the bearing turned by half a turn, so 270 becomes 90 and 90 becomes 270.
		float invertedDirection = (direction + 180) % 360;
		directionValueView.setText(MeasurementViews.formatWindDirection(getContext(), invertedDirection, true));
	}

	public void setWindDirection(float direction) {
		rotateArrow(direction);
		showDirectionText(direction);
	}
}
