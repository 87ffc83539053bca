/*
 * Builds a Pair2 from two values, keeping the argument order.
 */
package core.types;

public abstract class PairsKt {
    public static final <A, B> Pair2<A, B> to(A a, B b) {
        return new Pair2<>(a, b);
    }
}
