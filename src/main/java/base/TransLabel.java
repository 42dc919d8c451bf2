package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A text on a transparent background, or on a set background that is solid for a width and then
 * fades out. A spacer is an empty label of a fixed size, and a filled line when it has a colour.
 * It is no Container, so the search window can tell it from the user panels.
 */
public class TransLabel extends Component {
    private static final long serialVersionUID = 1L;
    private final String text;
    private Dimension fixedSize;
    /**
     * A negative solid means the background fills the whole width.
     */
    private int solid = -1;
    private int fade;

    public TransLabel(String text) {
        this.text = text;
    }

    public static TransLabel spacer(int width, int height) {
        TransLabel spacer = new TransLabel("");
        spacer.fixedSize = new Dimension(width, height);
        return spacer;
    }

    public static TransLabel spacer(int width, int height, Color color) {
        TransLabel spacer = spacer(width, height);
        spacer.setBackground(color);
        return spacer;
    }

    /**
     * The background stays solid for the first solid pixels and fades out over the next fade
     * pixels.
     */
    public void setFadeout(int solid, int fade) {
        this.solid = solid;
        this.fade = fade;
    }

    private Font getTextFont() {
        Font font = getFont();
        // Used when neither this label nor a parent has a font set.
        return font != null ? font : new Font("SansSerif", Font.PLAIN, 12);
    }

    @Override
    public Dimension getPreferredSize() {
        if (fixedSize != null) {
            // A copy, so a caller that changes the returned size leaves the fixed size as it is.
            return new Dimension(fixedSize);
        }
        FontMetrics metrics = getFontMetrics(getTextFont());
        return new Dimension(metrics.stringWidth(text), metrics.getHeight());
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum equals preferred, so a layout does not give the label less room than its text or
        // fixed size.
        return getPreferredSize();
    }

    @Override
    public void paint(Graphics g) {
        if (isBackgroundSet()) {
            // The fade columns start right after the solid part.
            int width = solid < 0 ? getWidth() : solid;
            g.setColor(getBackground());
            g.fillRect(0, 0, width, getHeight());
            for (int i = 0; i < fade; i++) {
                // Column i gets i / fade; with a fade of 4 that is 0, 0.25, 0.5 and 0.75, never 1.
                TextPanel.blend(g, width + i, 0, 1, getHeight(), getBackground(), (float) i / fade);
            }
        }
        Font font = getTextFont();
        FontMetrics metrics = getFontMetrics(font);
        Color foreground = getForeground();
        g.setFont(font);
        g.setColor(foreground != null ? foreground : Color.black);
        // Centres the text line vertically: height 20, line height 16 and ascent 12 put the
        // baseline at 2 + 12 = 14.
        g.drawString(text, 0, (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
    }
}
