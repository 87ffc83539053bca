/*
 * Holds constant int arrays of attribute resource ids, grouped by purpose, together with index
 * constants whose values match positions in the arrays that follow them.
 */
package app.resources;

public abstract class StyleableIds {
    public static final int[] groupAttrs = new int[]{
        16843173, 16843551, 16844359, 2130968628, 2130969228
    };

    public static final int[] itemAttrs = new int[]{
        2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121
    };

    public static final int[] layoutAttrs = new int[]{
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969113, 2130969122, 2130969123, 2130969124, 2130969883
    };

    /**
     * Values 0 to 2 cover the three entries of sizeAttrs, which is declared right after.
     */
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;
    public static final int[] sizeAttrs = new int[]{
        16842755, 16842960, 16842961
    };

    /**
     * Values 0 and 1 cover the two entries of paddingAttrs, which is declared right after.
     */
    public static final int lowIndex = 0;
    public static final int highIndex = 1;
    public static final int[] paddingAttrs = new int[]{
        16842755, 16842961
    };

    public static final int[] textAttrs = new int[]{
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static final int[] marginAttrs = new int[]{
        16843173, 16844052
    };
}
