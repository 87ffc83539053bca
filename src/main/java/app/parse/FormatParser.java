package app.parse;

import org.joda.time.format.DateTimeParserBucket;

public interface FormatParser {

	/**
	 * Parses text into the given bucket.
	 * 
	 * @param bucket    the bucket to parse into
	 * @param text      the text to parse
	 * @param position  position to start parsing from
	 * @return the new position
	 */
	int parseInto(DateTimeParserBucket bucket, String text, int position);
	
	/**
	 * Returns an estimate of how many characters a successful parse consumes.
	 */
	int estimateParsedLength();
}
