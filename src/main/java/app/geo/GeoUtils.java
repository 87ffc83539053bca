package app.geo;

import android.util.Log;

import app.database.Egm96Store;

import ch.galmevel.windooble.android.Application;

import geo.GeoPoint;

/**
 * Reading and looking up the EGM96 geoid grid (0.25° nodes, latitude -90..90, longitude 0..359.75 east).
 */
public abstract class GeoUtils {

    private static final String TAG = Application.PACKAGE_PREFIX + GeoUtils.class.getSimpleName();

    /**
     * Distance between two grid nodes in degrees.
     */
    private static final double GRID_STEP = 0.25;

    /**
     * Number of grid columns around the earth.
     */
    private static final int GRID_COLUMNS = 1440;

    private static final String COMMENT_PREFIX = "//";

    /**
     * Offset value which marks a node without data.
     */
    private static final String INVALID_OFFSET = "-9999.99";

    /**
     * @return {@code true} if the line of the grid file holds a node (not a comment, not blank, not a node without data).
     */
    public static boolean isDataLine(String line) {
        String trimmed = line.trim();
        return !trimmed.isEmpty() && !trimmed.startsWith(COMMENT_PREFIX) && !trimmed.endsWith(INVALID_OFFSET);
    }

    /**
     * @return {@code true} if the node lies in the grid's range; otherwise logs the line and returns {@code false}.
     */
    public static boolean isValidEntry(double latitude, double longitude, int lineNumber) {
        if (latitude < -90 || latitude > 90) {
            Log.w(TAG, "Error on line " + lineNumber + ": latitude " + latitude + " out of range -90..90");
            return false;
        }
        if (longitude < 0 || longitude > 360 - GRID_STEP) {
            Log.w(TAG, "Error on line " + lineNumber + ": longitude " + longitude + " out of range 0.." + (360 - GRID_STEP));
            return false;
        }
        return true;
    }

    /**
     * Geoid undulation (metres the geoid lies above the WGS84 ellipsoid) at the given point, interpolated bilinearly
     * between the four surrounding grid nodes.
     *
     * @return the offset, or {@code null} if one of the four nodes is not in the grid.
     */
    public static Double getEgm96Offset(Egm96Store grid, GeoPoint point) {
        double latitude = point.getLatitude();
        double longitude = point.getLongitude();
        if (longitude < 0) {
            longitude += 360;
        }
        // South-west node of the cell holding the point; the northernmost cell ends at 90°
        double south = Math.min(Math.floor(latitude / GRID_STEP) * GRID_STEP, 90 - GRID_STEP);
        double west = Math.floor(longitude / GRID_STEP) * GRID_STEP;

        Double southWest = grid.findOffset(toRow(south), toColumn(west));
        Double southEast = grid.findOffset(toRow(south), toColumn(west + GRID_STEP));
        Double northWest = grid.findOffset(toRow(south + GRID_STEP), toColumn(west));
        Double northEast = grid.findOffset(toRow(south + GRID_STEP), toColumn(west + GRID_STEP));
        if (southWest == null || southEast == null || northWest == null || northEast == null) {
            return null;
        }

        double north = (latitude - south) / GRID_STEP;
        double east = (longitude - west) / GRID_STEP;
        return southWest * (1 - north) * (1 - east)
                + southEast * (1 - north) * east
                + northWest * north * (1 - east)
                + northEast * north * east;
    }

    /**
     * Row as the grid import stores it: 89.75° is row 0, -89.75° row 718.
     */
    private static int toRow(double latitude) {
        return (int) Math.round((90 - latitude) / GRID_STEP) - 1;
    }

    /**
     * Column as the grid import stores it: 0° is column 0, 359.75° column 1439; 360° wraps to 0.
     */
    private static int toColumn(double longitude) {
        return (int) Math.round(longitude / GRID_STEP) % GRID_COLUMNS;
    }
}
