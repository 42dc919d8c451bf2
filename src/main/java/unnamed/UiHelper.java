package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.StringTokenizer;

/**
 * Fonts, colours and re-layout for the search windows.
 */
public class UiHelper {

    public static Font createFont(boolean bold, boolean italic, int size) {
        // The flags are ORed, so both true gives bold italic and both false gives Font.PLAIN (0).
        return new Font("SansSerif", (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
    }

    /**
     * "cfcdfc" gives the colour 207, 205, 252.
     */
    public static Color parseHexColor(String hex) {
        // Color(int) uses only the low 24 bits. A '#' prefix, or a value past the int range,
        // throws NumberFormatException.
        return new Color(Integer.parseInt(hex, 16));
    }

    /**
     * "192,20,58" gives the colour 192, 20, 58.
     */
    public static Color parseRgbColor(String rgb) {
        StringTokenizer tokenizer = new StringTokenizer(rgb, ",");
        // Fewer than three parts throws NoSuchElementException, a value outside 0 to 255 makes
        // Color throw IllegalArgumentException, and parts after the third are ignored.
        return new Color(Integer.parseInt(tokenizer.nextToken().trim()), Integer.parseInt(tokenizer.nextToken().trim()),
                Integer.parseInt(tokenizer.nextToken().trim()));
    }

    /**
     * Lays the component out again and repaints it.
     */
    public static void refresh(Component component) {
        // Marks the component invalid first, so validate lays it out again even if it was already
        // valid.
        component.invalidate();
        component.validate();
        component.repaint();
    }
}
