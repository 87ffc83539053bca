package app.io;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

/**
 * I/O-related convenience functions.
 */
public abstract class IoUtils {

	/**
	 * Closes {@code x} if it is not {@code null}. When {@code t} is not
	 * {@code null}, any exception thrown by the close is added to {@code t}
	 * as a suppressed exception instead of being thrown.
	 */
	public static final void closeWithSuppressed(final Closeable x,
			final Throwable t) {
		if (x == null)
			return;
		if (t == null) {
			try {
				x.close();
			} catch (final IOException e) {
				// sneakyThrow never returns; the throw only satisfies the compiler while the
				// IOException escapes undeclared.
				throw sneakyThrow(e);
			}
			return;
		}
		try {
			x.close();
		} catch (final Throwable c) {
			// Any close failure, not only IOException, is attached, so t stays the exception that
			// propagates.
			ExceptionsKt.addSuppressed(t, c);
		}
	}

	/** Rethrows {@code t} without it having to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable t) throws T {
		throw (T) t;
	}

}
