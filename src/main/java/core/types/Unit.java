/*
 * Singleton marker value with one shared instance and a fixed text form.
 */
package core.types;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    public String toString() {
        return "kotlin.Unit";
    }
}
