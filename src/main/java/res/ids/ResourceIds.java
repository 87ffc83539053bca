/*
 * Holds a theme attribute resource id as a compile-time constant.
 */
package res.ids;

public abstract class ResourceIds {
    public static final int themeAttrId = 2130969000;
}
