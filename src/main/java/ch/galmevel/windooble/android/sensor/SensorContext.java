package ch.galmevel.windooble.android.sensor;

import android.content.Context;

/**
 * Characteristic types receive this, for example to decide whether their values are
 * floating-point.
 */
public interface SensorContext {
    public Context getContext();
    public boolean isInTestMode();
}
