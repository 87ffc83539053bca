/*
 * Declares a single-method interface that callers use to ask an implementing view to refresh
 * itself.
 */
package ch.galmevel.windooble.android.ui.sensor;

public interface SensorUpgradeView {

	/**
	 * Implementers must fetch any state they show, since nothing is passed in.
	 */
	void updateUi();

}
