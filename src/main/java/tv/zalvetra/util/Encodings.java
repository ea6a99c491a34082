package tv.zalvetra.util;

/**
 * Charset names for APIs that take a name string, such as InputStreamReader.
 */
public class Encodings {
    /**
     * Strings should be encoded using the UTF-8 scheme by default
     */
    public static final String UTF_8 = "UTF-8";
}
