package unnamed;

/**
 * Stand-in for the client's table of hidden strings, which this module does not hold. It
 * recovers no text: every key gives the empty string.
 */
public class StringTable {

    /**
     * The key is not used; every key gives the same result.
     */
    public static String get(int key) {
        return "";
    }
}
