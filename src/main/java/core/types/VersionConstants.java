/*
 * Builds the default Version; Version.LATEST keeps one instance of it.
 */
package core.types;

final class VersionConstants {
    public static final VersionConstants INSTANCE = new VersionConstants();

    private VersionConstants() {
    }

    public static final Version defaultVersion() {
        return new Version(1, 8, 21);
    }
}
