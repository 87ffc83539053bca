/*
 * Immutable pair of two values of independent types, with value-based equality, hashing and a
 * parenthesised text form.
 */
package core.types;

import java.io.Serializable;

public final class Pair2<F, S> implements Serializable {
    private final F first;
    private final S second;

    public Pair2(F f, S s) {
        this.first = f;
        this.second = s;
    }

    public final F component1() {
        return this.first;
    }

    public final S component2() {
        return this.second;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair2)) {
            return false;
        }
        Pair2 pair2 = (Pair2) other;
        // Both components are compared null-safely, so two pairs of nulls are equal.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.first, pair2.first)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.second, pair2.second);
    }

    public final F getFirst() {
        return this.first;
    }

    public final S getSecond() {
        return this.second;
    }

    public int hashCode() {
        F f = this.first;
        // Example: a pair with first null and second "a" hashes to 0 * 31 + "a".hashCode().
        int hashCode = (f == null ? 0 : f.hashCode()) * 31;
        S s = this.second;
        return hashCode + (s != null ? s.hashCode() : 0);
    }

    public String toString() {
        // Prints, for example, (1, 2).
        return "(" + this.first + ", " + this.second + ")";
    }
}
