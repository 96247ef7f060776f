package app.lib.text;

/**
 * Builders for labels made of a fixed prefix and an id.
 */
public final class PrefixUtils {

    private PrefixUtils() {
    }

    /**
     * A StringBuilder that starts with the prefix.
     */
    public static StringBuilder newBuilder(String prefix) {
        // A null prefix makes the StringBuilder constructor throw NullPointerException.
        return new StringBuilder(prefix);
    }
}
