package unnamed;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.nio.charset.StandardCharsets;

/**
 * Text measuring and escaping for labels and URLs.
 */
public class TextHelper {
    /**
     * The null transform measures in plain user-space units, so widths do not depend on any
     * screen.
     */
    private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

    /**
     * Returns the text when it fits the width in that font. Otherwise characters are cut from its
     * end until the rest, followed by end, fits.
     */
    public static String truncate(String text, int width, Font font, String end) {
        if (widthOf(text, font) <= width) {
            return text;
        }
        int length = text.length();
        // Stops at length 0, so when even end alone is too wide, only end is returned.
        while (length > 0 && widthOf(text.substring(0, length) + end, font) > width) {
            length--;
        }
        return text.substring(0, length) + end;
    }

    private static double widthOf(String text, Font font) {
        return font.getStringBounds(text, RENDER_CONTEXT).getWidth();
    }

    /**
     * Percent-encodes, as UTF-8, every character that is not a letter, digit or one of "-_.~%".
     * A '%' stays as it is, because the caller has already encoded spaces and '&'.
     */
    public static String escapeForUrl(String text) {
        StringBuilder result = new StringBuilder();
        // Non-ASCII characters become two or more bytes, each of which is encoded. Example: "ü"
        // gives "%C3%BC" and a space gives "%20".
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xff);
            // Without the c < 128 test, a byte such as 0xE9 would count as a Latin-1 letter and be
            // appended raw.
            if (c < 128 && (Character.isLetterOrDigit(c) || "-_.~%".indexOf(c) >= 0)) {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", bytes[i] & 0xff));
            }
        }
        return result.toString();
    }
}
