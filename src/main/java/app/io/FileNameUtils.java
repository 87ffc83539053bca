package app.io;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

abstract class FileNameUtils {

	/**
	 * Returns the extension of a file name.
	 *
	 * @param x
	 *            The {@link File} whose name is used.
	 * @return the part of {@code x.getName()} after the last period character
	 *         ({@code "."}), or an empty string if the name contains none.
	 */
	public static final String removeDots(final File x) {

		Intrinsics.checkNotNullParameter(x, "<this>");

		final String fn = x.getName();
		Intrinsics.checkNotNullExpressionValue(fn, "name");
		// Example: "a.tar.gz" gives "gz"; "README" gives the empty default.
		return StringsKt.substringAfterLast(fn, '.', "");
	}

}
