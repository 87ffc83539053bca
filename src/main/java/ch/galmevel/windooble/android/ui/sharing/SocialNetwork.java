/*
 * Lists the supported social networks with their sharing rules: whether an image can or must be
 * attached, the maximum message length, and how long a link counts as. The two-flag constructor
 * sets both numbers to -1, which SocialManager reads as no length limit and the link's real
 * length.
 */
package ch.galmevel.windooble.android.ui.sharing;

public enum SocialNetwork {
	FACEBOOK(false, false),
	TWITTER(true, false, 140, 23),
	INSTAGRAM(true, true);

	private boolean imageSupported;
	private boolean imageRequired;
	private int maxMessageLength;
	private int urlLength;

	SocialNetwork(boolean imageSupported, boolean imageRequired) {
		this(imageSupported, imageRequired, -1, -1);
	}

	SocialNetwork(boolean imageSupported, boolean imageRequired, int maxMessageLength, int urlLength) {
		this.imageSupported = imageSupported;
		this.imageRequired = imageRequired;
		this.maxMessageLength = maxMessageLength;
		this.urlLength = urlLength;
	}

	public boolean isImageSupported() {
		return imageSupported;
	}

	public boolean isImageRequired() {
		return imageRequired;
	}

	public int getMaxMessageLength() {
		return maxMessageLength;
	}

	public int getUrlLength() {
		return urlLength;
	}
}
