/*
 * Supplies a fixed default SensorConfig and ignores any JSON passed to createConfig.
 */
package app.config;

import org.json.JSONObject;

import app.time.TimeSource;

class DefaultConfigFactory implements ConfigProvider
{
    static SensorConfig create(TimeSource parameters)
    {
        SensorConfig.ConfigRange range = new SensorConfig.ConfigRange(8, 4);
        SensorConfig.ConfigFlags flags = new SensorConfig.ConfigFlags(true, false, false);

        long pollInterval = 3600000L;
        long lastUpdate = parameters.getTime();
        // The end time is one hour (3600000 ms) after the source's current time, so a time of 1000
        // gives 3601000.
        long endTime = lastUpdate + pollInterval;
        return new SensorConfig(endTime, range, flags, 0, 3600, 10.0D, 1.2D, 60);
    }

    @Override
    public SensorConfig createConfig(TimeSource parameters, JSONObject config)
    {
        return create(parameters);
    }
}
