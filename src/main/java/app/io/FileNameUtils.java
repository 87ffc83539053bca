package app.io;

import java.io.File;

import checks.NullChecks;
import strings.StringHelpers;

abstract class FileNameUtils extends SdcProtocol {

	/**
	 * Returns the extension of a file name.
	 *
	 * @param x
	 *            The {@link File} whose name is used.
	 * @return the part of {@code x.getName()} after the last period character
	 *         ({@code "."}), or an empty string if the name contains none.
	 */
	public static final String removeDots(final File x) {

		NullChecks.checkParameterNotNull(x, "<this>");

		final String fn = x.getName();
		NullChecks.checkExpressionNotNull(fn, "name");
		// Example: "a.tar.gz" gives "gz"; "README" gives the empty default.
		return StringHelpers.substringAfterLast(fn, '.', "");
	}

}
