/*
 * Represents outcomes without a wrapper on success. A successful result is the value itself, while
 * a failure is a Failure object that holds the throwable. Callers pass results around as plain
 * Objects and tell them apart with isSuccess, isFailure and exceptionOrNull, all of which use an
 * instanceof check.
 */
package core.types;

import java.io.Serializable;

public abstract class Result<T> implements Serializable {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Holds the throwable of a failed result; equality and hash code follow that throwable.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public boolean equals(Object obj) {
            return (obj instanceof Failure) && kotlin.jvm.internal.Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    /**
     * Returns the value unchanged, so passing in a Failure yields a failed result.
     */
    public static <T> Object success(T value) {
        return value;
    }

    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    public static final boolean isSuccess(Object obj) {
        return !(obj instanceof Failure);
    }
}
