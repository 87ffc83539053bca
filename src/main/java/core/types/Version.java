/*
 * Semantic version whose three components, each from 0 to 255, are packed into one int. That int
 * drives comparison, equality and hashing.
 */
package core.types;

public final class Version implements Comparable<Version> {
    public static final Companion companion = new Companion(null);
    /**
     * Built by VersionConstants when the class is initialized.
     */
    public static final Version LATEST = VersionConstants.defaultVersion();
    private final int major;
    private final int minor;
    /**
     * major sits in bits 16–23, minor in bits 8–15 and patch in bits 0–7.
     */
    private final int packed;
    private final int patch;

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.packed = pack(major, minor, patch);
    }

    private final int pack(int major, int minor, int patch) {
        if (!new kotlin.ranges.IntRange(0, 255).contains(major) || !new kotlin.ranges.IntRange(0, 255).contains(minor) || !new kotlin.ranges.IntRange(0, 255).contains(patch)) {
            throw new IllegalArgumentException(("Version components are out of range: " + major + "." + minor + "." + patch).toString());
        }
        // Example: 2.1.3 packs to 2×65536 + 1×256 + 3 = 131331. Any component outside 0..255 has
        // already thrown IllegalArgumentException above.
        return (major << 16) + (minor << 8) + patch;
    }

    @Override
    public int compareTo(Version other) {
        return compareVersion(other);
    }

    public int compareVersion(Version other) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
        // Packed values lie between 0 and 16777215, so the difference cannot overflow; only its
        // sign carries meaning.
        return this.packed - other.packed;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        Version version = other instanceof Version ? (Version) other : null;
        if (version == null) {
            return false;
        }
        return this.packed == version.packed;
    }

    public int hashCode() {
        return this.packed;
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }
}
