/*
 * Holds three fixed view id constants written as hexadecimal ints.
 */
package app.resources;

public abstract class ViewIds {
    public static final int firstId = 0x7f0900e0;
    public static final int secondId = 0x7f09024c;
    public static final int thirdId = 0x7f0902bb;
}
