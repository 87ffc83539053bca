package app.resources2;

/**
 * Holds a resource ID constant.
 */
public abstract class ResourceIds {

	/** A resource ID. */
	public static final int defaultResId = 2131296950;

}
