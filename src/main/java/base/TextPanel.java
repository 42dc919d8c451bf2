package base;

import base.instantwhois.InstantWhoisTarget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import unnamed.UiHelper;

/**
 * Shows the client's marked-up text: "\x" escapes a char, '#' breaks the line, '_' toggles bold
 * and "°...°" holds codes for font size, colour, tab stops, images, links and buttons.
 */
public class TextPanel extends JComponent {
    private static final long serialVersionUID = 1L;
    /** Background of the lines whose highlight id is in the highlight table. */
    private static final Color HIGHLIGHT_COLOR = new Color(255, 255, 206);
    private static final Color WHOIS_BOX_COLOR = new Color(255, 255, 225);
    private static final Color BUTTON_COLOR = new Color(232, 232, 240);

    /** The font size before any size code. */
    public int STANDARDFONTSIZE = 13;

    private final GroupChat groupChat;
    /**
     * Counts Lines, and every '#' starts one, so one print can count for several.
     */
    private final int maxLines;
    /** Lines of parsed items, oldest first. */
    private final Vector lines = new Vector();
    private final View view = new View();
    private final JScrollPane scrollPane;
    private Frame frame;
    private PrivateFrameParent parent;
    private InstantWhoisTarget instantWhoisTarget;
    private Component whoisBox;
    private Image backgroundImage;
    private Color colorCodeRed = Color.red;
    private Color linkHighlightColor;
    private Color hoverColor;
    private Color selectedColor;
    private boolean hovered;
    private boolean selected;
    private ActionListener defaultListener;
    private ActionEvent leftEvent;
    private ActionEvent rightEvent;
    private int currentHighlightID;
    private Hashtable highlightIDs = new Hashtable();
    private int scrollSpeed = 16;
    private boolean repaintEnabled = true;
    /** A scroll asked for while repainting was off: 0 none, 1 to the top, 2 to the end. */
    private int pendingScroll;

    // Layout of the lines at layoutWidth; rebuilt when the text or the width changes.
    private Vector placed = new Vector();
    private int layoutWidth = -1;
    private int layoutHeight;
    private boolean layoutValid;
    /**
     * Compared by identity: each link code makes its own Link, shared by the words of its label.
     */
    private Link hoverLink;

    // Parser state while a text is printed.
    private Line line;
    private int fontSize;
    private boolean bold;
    private Color color;

    /**
     * @param rows not used
     * @param maxLines the most lines kept; older ones are dropped
     * @param option1 not used
     * @param option2 not used
     * @param scrolling whether the text scrolls in a scroll pane
     */
    public TextPanel(GroupChat groupChat, int rows, int maxLines, boolean option1, boolean option2, boolean scrolling) {
        this.groupChat = groupChat;
        this.maxLines = maxLines;
        setLayout(new BorderLayout());
        if (scrolling) {
            // There is no horizontal bar, since the view tracks the viewport width and wraps.
            scrollPane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            add(scrollPane, BorderLayout.CENTER);
        } else {
            scrollPane = null;
            add(view, BorderLayout.CENTER);
        }
    }

    public void print(String text) {
        print(text, false, true);
    }

    /**
     * Appends the text as a new paragraph; fromTop then shows the text from its top, scrollDown
     * scrolls to its end.
     */
    public void print(String text, boolean fromTop, boolean scrollDown) {
        // Every print starts a new line, with standard size and colour and no bold.
        parse(text);
        // The oldest lines go first; a long text can drop its own first lines.
        while (lines.size() > maxLines) {
            lines.removeElementAt(0);
        }
        // Lays the text out before scrolling, so the scroll sees the new height.
        textChanged();
        if (fromTop) {
            scrollTo(false);
        } else if (scrollDown) {
            scrollTo(true);
        }
    }

    public void clear() {
        lines.removeAllElements();
        textChanged();
    }

    /** Stops laying out and repainting the text until enableRepaint. */
    public void disableRepaint() {
        repaintEnabled = false;
    }

    /** Lays the text out again, repaints it and does the scroll asked for meanwhile. */
    public void enableRepaint() {
        repaintEnabled = true;
        textChanged();
        // Applied after textChanged, once the layout is valid again.
        if (pendingScroll != 0) {
            scrollTo(pendingScroll == 2);
            pendingScroll = 0;
        }
    }

    public void scrollDownInAllTabs() {
        scrollTo(true);
    }

    /** The pixels that one step of the mouse wheel or the scroll bar arrows moves. */
    public void setScrollSpeed(int px) {
        scrollSpeed = px;
    }

    /** Fixes the preferred and the minimum size. */
    public void forceSize(int w, int h) {
        setPreferredSize(new Dimension(w, h));
        setMinimumSize(new Dimension(w, h));
        revalidate();
    }

    /** Draws 1 px lines on the given sides. */
    public void setBorders(boolean top, boolean left, boolean bottom, boolean right) {
        setBorder(BorderFactory.createMatteBorder(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0,
                Color.darkGray));
    }

    /** The vertical scroll bar never shows. */
    public void disallowScrollbar() {
        if (scrollPane != null) {
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        }
    }

    public void setBackgroundColor(Color color) {
        setBackground(color);
        repaint();
    }

    /** Shows the image, else the one named (loaded from "pics/" + name), else none. */
    public void setBackgroundImage(String name, KImage image, int mode) {
        if (image == null && name != null) {
            // A given image wins over the name.
            image = groupChat.getImage("pics/" + name);
        }
        setBackgroundImage(image, mode);
    }

    /** Shows the image at the top left behind the text; null shows none. */
    public void setBackgroundImage(KImage image, int mode) {
        backgroundImage = image == null ? null : image.getImage();
        view.repaint();
    }

    /** Sets the colour of the colour code R from a code like "[192,20,58]". */
    public void setColorCodeRed(String code) {
        // Drops the first and last char: "[192,20,58]" becomes "192,20,58". The R code reads this
        // colour when text is parsed, so text already printed keeps its colour.
        colorCodeRed = UiHelper.parseRgbColor(code.substring(1, code.length() - 1));
    }

    /** The colour of a hovered "_h" link; null: no highlight. */
    public void setLinkHighlightColor(Color color) {
        linkHighlightColor = color;
    }

    /** The background while the mouse is over the panel and while the panel is selected. */
    public void setHoverBackgroundColor(Color hover, Color selected) {
        hoverColor = hover;
        selectedColor = selected;
    }

    /** A left or right click outside a link hands the left or right event to the listener. */
    public void setDefaultAction(ActionListener listener, ActionEvent left, ActionEvent right) {
        defaultListener = listener;
        leftEvent = left;
        rightEvent = right;
    }

    /** Selects the panel when the event is its own left or right default event, else unselects it. */
    public void selectByEvent(Object event) {
        // Compared by identity with the events from setDefaultAction.
        selected = event != null && (event == leftEvent || event == rightEvent);
        view.repaint();
    }

    /** The lines printed from now on carry this id. */
    public void setCurrentHighlightID(int id) {
        currentHighlightID = id;
    }

    /** Lines whose id is a key (an Integer) of the table get a highlight background. */
    public void setHighlightIDs(Hashtable ids) {
        // null stands for an empty table. The keys must be Integers to match the lines' ids.
        highlightIDs = ids == null ? new Hashtable() : ids;
        view.repaint();
    }

    public Color getStandardTextColor() {
        return Color.black;
    }

    /** The window whose commands and actions the links run. */
    public void setParentWindow(Frame frame, PrivateFrameParent parent) {
        this.frame = frame;
        this.parent = parent;
    }

    /** The container that floats InstantWhois boxes for nicks under the mouse; null: none. */
    public void setInstantWhoisTarget(InstantWhoisTarget target) {
        // The old box must go while instantWhoisTarget still names the target that holds it.
        hideWhoisBox();
        instantWhoisTarget = target;
    }

    /**
     * Fills the rectangle with the colour at opacity 1 - alpha; alpha is the share of what is
     * below that stays.
     */
    public static void blend(Graphics g, int x, int y, int w, int h, Color color, float alpha) {
        // alpha is clamped to 0 .. 1. For example, alpha 0.25 gives an opacity of round(191.25) =
        // 191.
        int opacity = Math.round(255 * (1 - Math.max(0, Math.min(1, alpha))));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity));
        g.fillRect(x, y, w, h);
    }

    /** Fills the rectangle with a vertical gradient through the colours, top to bottom. */
    public static void drawMultiColorTrendRect(Graphics g, int x, int y, int w, int h, Color[] colors) {
        for (int row = 0; row < h; row++) {
            // Runs from 0 on the top row to colors.length - 1 on the bottom row. For example, with
            // h = 11 and two colours, row 5 gives 0.5, halfway between them. A single row takes
            // the first colour.
            float position = h > 1 ? (float) row * (colors.length - 1) / (h - 1) : 0;
            // On the last row the position is exactly colors.length - 1; the min keeps both
            // indexes in range.
            int index = Math.min((int) position, colors.length - 1);
            Color from = colors[index];
            Color to = colors[Math.min(index + 1, colors.length - 1)];
            float share = position - index;
            g.setColor(new Color(mix(from.getRed(), to.getRed(), share), mix(from.getGreen(), to.getGreen(), share),
                    mix(from.getBlue(), to.getBlue(), share)));
            g.fillRect(x, y + row, w, 1);
        }
    }

    private static int mix(int from, int to, float share) {
        return Math.round(from + (to - from) * share);
    }

    /**
     * Replaces until no occurrence is left; when the replacement holds the searched text itself,
     * each occurrence is replaced once.
     */
    public static String replace(String text, String from, String to) {
        // If to holds from, the loop would never end, so a single pass is done. An empty from
        // leaves the text as it is. For example, replace("aaa", "aa", "a") gives "a", while one
        // pass gives "aa".
        if (text == null || from.length() == 0 || to.indexOf(from) >= 0) {
            return replaceNoLoop(text, from, to);
        }
        while (text.indexOf(from) >= 0) {
            text = replaceNoLoop(text, from, to);
        }
        return text;
    }

    /** Replaces each occurrence once, left to right. */
    public static String replaceNoLoop(String text, String from, String to) {
        return text == null || from.length() == 0 ? text : text.replace(from, to);
    }

    /**
     * The word right after the first marking char, up to a space, ':' or ','; null when there is
     * no marking char or no word.
     */
    public static String getSpecialWord(String text, char marking) {
        // indexOf gives -1 when the char is missing, so start is 0 then; with a null text it is
        // -1. For example, with '@', "hi @Tom, ok" gives "Tom".
        int start = text == null ? -1 : text.indexOf(marking) + 1;
        if (start <= 0) {
            return null;
        }
        int end = start;
        while (end < text.length() && " :,".indexOf(text.charAt(end)) < 0) {
            end++;
        }
        return end > start ? text.substring(start, end) : null;
    }

    private void textChanged() {
        layoutValid = false;
        // While repainting is off, the layout is only marked stale; enableRepaint comes back here.
        if (repaintEnabled) {
            view.revalidate();
            revalidate();
            // A floating InstantWhois box lies over the view: painting from its target keeps it on top.
            (whoisBox != null ? instantWhoisTarget.getInstantWhoisTargetComponent() : view).repaint();
        }
    }

    /** Shows the top or the end of the text, or remembers the scroll while repainting is off. */
    private void scrollTo(boolean end) {
        if (scrollPane == null) {
            return;
        }
        if (!repaintEnabled) {
            pendingScroll = end ? 2 : 1;
            return;
        }
        // Lays the view out again, so the bar's maximum holds the new height before the value is
        // set.
        view.invalidate();
        scrollPane.validate();
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        // The scroll bar clamps its value to maximum - extent, so this reaches the end.
        bar.setValue(end ? bar.getMaximum() : 0);
    }

    private void parse(String text) {
        newLine();
        fontSize = STANDARDFONTSIZE;
        bold = false;
        color = null;
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash takes the next char literally; a backslash at the very end falls through
            // and is kept as text.
            if (c == '\\' && i + 1 < text.length()) {
                word.append(text.charAt(++i));
            } else if (c == ' ' || c == '#' || c == '_' || c == '°') {
                addWords(word.toString(), null);
                word.setLength(0);
                if (c == ' ') {
                    addWords(" ", null);
                } else if (c == '#') {
                    newLine();
                } else if (c == '_') {
                    bold = !bold;
                } else {
                    // parseCode returns the index of the closing '°', and the loop steps past it.
                    // With no closing '°' it returns the text length, which ends parsing.
                    i = parseCode(text, i + 1);
                }
            } else {
                word.append(c);
            }
        }
        addWords(word.toString(), null);
        // The end font gives an empty or trailing line the height of the current font.
        line.endFont = currentFont(false);
    }

    /** Ends the current line (and bold) and starts a new one. */
    private void newLine() {
        if (line != null) {
            line.endFont = currentFont(false);
        }
        line = new Line();
        line.id = currentHighlightID;
        lines.addElement(line);
        // Bold never runs on into the next line.
        bold = false;
    }

    /**
     * Reads the code that starts at index and returns the index of its closing '°'. Inside a code,
     * '#' only separates its parts, and r goes back to the standard colour and size.
     */
    private int parseCode(String text, int index) {
        // "°°" clears the colour and bold, but not the font size.
        if (index < text.length() && text.charAt(index) == '°') {
            color = null;
            bold = false;
            return index;
        }
        for (; index < text.length() && text.charAt(index) != '°'; index++) {
            char c = text.charAt(index);
            if (Character.isDigit(c)) {
                int end = skipDigits(text, index);
                // A run of digits sets the font size, for example "°16°".
                fontSize = Integer.parseInt(text.substring(index, end));
                index = end - 1;
            } else if (c == '+') {
                // '+' and the digits after it are read and ignored.
                index = skipDigits(text, index + 1) - 1;
            } else if (c == '%') {
                int end = skipDigits(text, index + 1);
                if (end > index + 1) {
                    Item tab = new Item();
                    // "%50" places the next item at 50% or more of the width. A '%' without digits
                    // adds nothing.
                    tab.tab = Integer.parseInt(text.substring(index + 1, end));
                    line.items.addElement(tab);
                }
                index = end - 1;
            } else if (c == '>') {
                int end = index + 1;
                while (end < text.length() && text.charAt(end) != '<') {
                    // Skips escaped chars, so "\<" does not end the link. end stops at '<', and
                    // the loop resumes after it.
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                // The min is needed because a trailing backslash can put end one past the length.
                addLinkOrImage(text.substring(index + 1, Math.min(end, text.length())));
                index = end;
            } else if (c == 'r') {
                color = null;
                fontSize = STANDARDFONTSIZE;
            } else if ("KWBRGD".indexOf(c) >= 0) {
                color = colorOf(c);
            }
        }
        return index;
    }

    private static int skipDigits(String text, int index) {
        while (index < text.length() && Character.isDigit(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /** The colour that one of the letters K, W, B, R, G and D stands for. */
    private Color colorOf(char c) {
        // R is read from colorCodeRed at call time, so setColorCodeRed affects only later text.
        Color[] colors = {Color.black, Color.white, Color.blue, colorCodeRed, new Color(0, 128, 0), Color.darkGray};
        return colors["KWBRGD".indexOf(c)];
    }

    /** Adds the content between '>' and '<' of a code: a button, a link, or else an image by file name. */
    private void addLinkOrImage(String content) {
        Vector fields = split(content);
        if (content.startsWith("{button}")) {
            Link link = new Link();
            link.button = true;
            // 8 is the length of "{button}". For example, "{button}OK|call|/x" gives the label OK
            // and the command "/x"; without "call" and a field after it, the command is "".
            link.label = unescape(((String) fields.elementAt(0)).substring(8));
            // The fields still hold their escapes, so only an unescaped "call" matches.
            int call = fields.indexOf("call");
            link.left = call >= 0 && call + 1 < fields.size() ? unescape((String) fields.elementAt(call + 1)) : "";
            Item item = newItem(link.label, link);
            line.items.addElement(item);
        } else if (fields.size() > 1) {
            Link link = new Link();
            String label = (String) fields.elementAt(0);
            // A "_h" prefix highlights the link on hover and shows its label in bold.
            link.highlight = label.startsWith("_h");
            link.label = unescape(link.highlight ? label.substring(2) : label);
            link.left = unescape((String) fields.elementAt(1));
            // Without a right command, a right click runs the left one and no InstantWhois box
            // shows.
            link.right = fields.size() > 2 ? unescape((String) fields.elementAt(2)) : null;
            boolean wasBold = bold;
            bold |= link.highlight;
            addWords(link.label, link);
            // Bold is restored, so the label's bold does not run into the text after it.
            bold = wasBold;
        } else {
            // A single field names an image under "pics/". A missing image adds nothing.
            KImage image = groupChat.getImage("pics/" + unescape(content));
            if (image != null) {
                Item item = new Item();
                item.image = image.getImage();
                line.items.addElement(item);
            }
        }
    }

    /** Splits at each '|' that is not escaped; the fields keep their escapes. */
    private static Vector split(String text) {
        Vector fields = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // Skips the escaped char, so "\|" does not split.
            if (text.charAt(i) == '\\') {
                i++;
            } else if (text.charAt(i) == '|') {
                fields.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        fields.addElement(text.substring(start));
        return fields;
    }

    private static String unescape(String text) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // A trailing backslash is kept as text.
            if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                i++;
            }
            result.append(text.charAt(i));
        }
        return result.toString();
    }

    /** Adds the words and the single spaces of the text to the current line. */
    private void addWords(String text, Link link) {
        int start = 0;
        // Each space becomes its own item, so wrapping can drop it at the start of a row; i ==
        // length flushes the last word.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ' ') {
                if (i > start) {
                    line.items.addElement(newItem(text.substring(start, i), link));
                }
                if (i < text.length()) {
                    line.items.addElement(newItem(" ", link));
                }
                start = i + 1;
            }
        }
    }

    private Item newItem(String text, Link link) {
        Item item = new Item();
        item.text = text;
        // An item keeps the font and colour current when it is made; later codes do not change it.
        item.font = currentFont(bold);
        item.color = color;
        item.link = link;
        return item;
    }

    private Font currentFont(boolean bold) {
        return UiHelper.createFont(bold, false, fontSize);
    }

    /** Lays the lines out at the width, unless that is done already or repainting is off. */
    private void layoutText(int width) {
        // The layout is rebuilt only when the text changed or the width differs.
        if (!repaintEnabled || layoutValid && width == layoutWidth) {
            return;
        }
        placed = new Vector();
        Vector row = new Vector();
        int y = 0;
        for (int l = 0; l < lines.size(); l++) {
            Line current = (Line) lines.elementAt(l);
            current.top = y;
            int x = 0;
            boolean wrapped = false;
            for (int i = 0; i < current.items.size(); i++) {
                Item item = (Item) current.items.elementAt(i);
                if (item.tab >= 0) {
                    // A tab only moves x forward, never back. For example, width 400 and tab 50
                    // give x >= 200.
                    x = Math.max(x, width * item.tab / 100);
                    continue;
                }
                boolean space = " ".equals(item.text);
                int w = itemWidth(item);
                // Wraps only if the row already holds something, so an item wider than the panel
                // sits alone on its row and runs past the edge.
                if (x + w > width && x > 0) {
                    y = finishRow(row, y, null);
                    x = 0;
                    wrapped = true;
                }
                // Spaces at the start of a wrapped row are left out.
                if (space && wrapped && row.isEmpty()) {
                    continue;
                }
                Placed p = new Placed();
                p.item = item;
                p.x = x;
                p.width = w;
                row.addElement(p);
                x += w;
            }
            // The line's end font is the least height, so an empty line still takes room.
            y = finishRow(row, y, current.endFont);
            current.bottom = y;
        }
        layoutWidth = width;
        layoutHeight = y;
        layoutValid = true;
    }

    /**
     * Places the row at y on a common baseline; the font, when given, is the least height.
     * Returns the y below the row.
     */
    private int finishRow(Vector row, int y, Font minimum) {
        int ascent = 0;
        int descent = 0;
        if (minimum != null) {
            FontMetrics metrics = view.getFontMetrics(minimum);
            ascent = metrics.getAscent();
            descent = metrics.getDescent();
        }
        for (int i = 0; i < row.size(); i++) {
            Item item = ((Placed) row.elementAt(i)).item;
            if (item.image != null) {
                // An image sits on the baseline and counts fully as ascent; while its height is
                // unknown, getHeight gives -1 and the max ignores it.
                ascent = Math.max(ascent, item.image.getHeight(view));
            } else {
                // Buttons get 2 px more above and below for their frame.
                int pad = item.link != null && item.link.button ? 2 : 0;
                FontMetrics metrics = view.getFontMetrics(item.font);
                ascent = Math.max(ascent, metrics.getAscent() + pad);
                descent = Math.max(descent, metrics.getDescent() + pad);
            }
        }
        for (int i = 0; i < row.size(); i++) {
            Placed p = (Placed) row.elementAt(i);
            p.y = y;
            p.baseline = y + ascent;
            p.height = ascent + descent;
            placed.addElement(p);
        }
        row.removeAllElements();
        return y + ascent + descent;
    }

    private int itemWidth(Item item) {
        if (item.image != null) {
            // getWidth gives -1 while the image is not loaded yet; it counts as 0.
            return Math.max(0, item.image.getWidth(view));
        }
        int width = view.getFontMetrics(item.font).stringWidth(item.text);
        // 4 px of room on each side of a button's label; paintItem indents the text by 4.
        return item.link != null && item.link.button ? width + 8 : width;
    }

    /** The placed item under the point, or null. */
    private Placed placedAt(Point point) {
        // The first placed item that contains the point, in layout order.
        for (int i = 0; i < placed.size(); i++) {
            Placed p = (Placed) placed.elementAt(i);
            if (p.contains(point)) {
                return p;
            }
        }
        return null;
    }

    /**
     * A command starting with "/" runs through GroupChat and else the parent; another command goes
     * to the parent as an action event from this panel.
     */
    private void runCommand(String command) {
        if (command.startsWith("/")) {
            // GroupChat's own commands go first; the parent only gets what visitMe leaves
            // unhandled.
            if (!groupChat.visitMe(parent, frame, this, command, false) && parent != null) {
                parent.handleMsg(command, false, false);
            }
        } else if (parent instanceof ActionListener) {
            ((ActionListener) parent).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    /** Floats a box with the nick just below and right of the point (in view coordinates). */
    private void showWhoisBox(String nick, Point point) {
        JLabel box = new JLabel(nick);
        box.setFont(UiHelper.createFont(true, false, 12));
        box.setOpaque(true);
        box.setBackground(WHOIS_BOX_COLOR);
        box.setForeground(Color.black);
        box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        Dimension size = box.getPreferredSize();
        // 12 px right and 16 px down from the mouse, converted into the target's coordinates.
        Point at = SwingUtilities.convertPoint(view, point.x + 12, point.y + 16,
                instantWhoisTarget.getInstantWhoisTargetComponent());
        Rectangle area = instantWhoisTarget.getInstantWhoisParentSize();
        // Keeps the box inside the parent area. A box bigger than the area is set at its top left.
        at.x = Math.max(area.x, Math.min(at.x, area.x + area.width - size.width));
        at.y = Math.max(area.y, Math.min(at.y, area.y + area.height - size.height));
        box.setBounds(at.x, at.y, size.width, size.height);
        whoisBox = box;
        instantWhoisTarget.addInstantWhois(new Component[]{box});
    }

    private void hideWhoisBox() {
        if (whoisBox != null) {
            instantWhoisTarget.removeInstantWhois(new Component[]{whoisBox});
            whoisBox = null;
        }
    }

    /** Tracks the link under the mouse: cursor, highlight and InstantWhois box. */
    private void hover(Link link, Point point) {
        // The same link as before changes nothing, so the box does not flicker on each mouse move.
        if (link == hoverLink) {
            return;
        }
        hideWhoisBox();
        hoverLink = link;
        view.setCursor(Cursor.getPredefinedCursor(link != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        // Only links with a right command, such as makeClickable's nicks, get a box.
        if (link != null && link.right != null && instantWhoisTarget != null) {
            showWhoisBox(link.label, point);
        }
        view.repaint();
    }

    /** One line of parsed items; top and bottom come from the last layout. */
    private static class Line {
        /**
         * The highlight id that was current when the line began.
         */
        int id;
        Vector items = new Vector();
        Font endFont;
        int top;
        int bottom;
    }

    /** A word, a space, an image, a tab stop (tab is the percentage) or a button. */
    private static class Item {
        String text;
        Font font;
        Color color;
        Link link;
        Image image;
        /**
         * -1 means the item is no tab stop.
         */
        int tab = -1;
    }

    private static class Link {
        String label;
        String left;
        String right;
        boolean highlight;
        boolean button;
    }

    /** An item at its place in the layout. */
    private static class Placed extends Rectangle {
        Item item;
        /**
         * Absolute y of the text baseline; y and height cover the whole row.
         */
        int baseline;
    }

    /** Paints the text and handles the mouse; it is the view of the scroll pane when there is one. */
    private class View extends JComponent implements Scrollable {
        private static final long serialVersionUID = 1L;

        View() {
            setOpaque(true);
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent event) {
                    click(event);
                }

                @Override
                public void mouseMoved(MouseEvent event) {
                    Placed p = placedAt(event.getPoint());
                    hover(p != null ? p.item.link : null, event.getPoint());
                }

                @Override
                public void mouseEntered(MouseEvent event) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hovered = false;
                    hover(null, null);
                    repaint();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /** The laid-out text height at the current width (300 before there is one). */
        @Override
        public Dimension getPreferredSize() {
            // 300 px stands in for the width until the view has one.
            int width = getWidth() > 0 ? getWidth() : 300;
            layoutText(width);
            return new Dimension(width, layoutHeight);
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            // Only a width change alters the wrapping and so the preferred height; a height change
            // does not revalidate.
            boolean widthChanged = width != getWidth();
            super.setBounds(x, y, width, height);
            if (widthChanged) {
                revalidate();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Color background = selected && selectedColor != null ? selectedColor
                    : hovered && hoverColor != null ? hoverColor : TextPanel.this.getBackground();
            g.setColor(background != null ? background : Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, this);
            }
            // While repainting is off, layoutText returns early and the previous placement is
            // painted; the line highlights are skipped then, since the lines' tops may be stale.
            layoutText(getWidth());
            if (repaintEnabled) {
                for (int i = 0; i < lines.size(); i++) {
                    Line current = (Line) lines.elementAt(i);
                    if (highlightIDs.containsKey(Integer.valueOf(current.id))) {
                        g.setColor(HIGHLIGHT_COLOR);
                        g.fillRect(0, current.top, getWidth(), current.bottom - current.top);
                    }
                }
            }
            for (int i = 0; i < placed.size(); i++) {
                paintItem(g, (Placed) placed.elementAt(i));
            }
        }

        private void paintItem(Graphics g, Placed p) {
            Item item = p.item;
            if (item.image != null) {
                // An image is drawn with its bottom on the baseline.
                g.drawImage(item.image, p.x, p.baseline - item.image.getHeight(this), this);
                return;
            }
            Link link = item.link;
            // Links are blue and buttons black unless a colour code was given.
            Color standard = link != null && !link.button ? Color.blue : getStandardTextColor();
            Color textColor = item.color != null ? item.color : standard;
            if (link != null && link == hoverLink && link.highlight && linkHighlightColor != null) {
                textColor = linkHighlightColor;
            }
            g.setFont(item.font);
            int x = p.x;
            if (link != null && link.button) {
                FontMetrics metrics = getFontMetrics(item.font);
                // The frame reaches 2 px above the ascent and matches the 2 px pad of finishRow.
                int top = p.baseline - metrics.getAscent() - 2;
                int height = metrics.getHeight() + 3;
                g.setColor(BUTTON_COLOR);
                g.fillRect(p.x, top, p.width - 1, height);
                g.setColor(Color.gray);
                g.drawRect(p.x, top, p.width - 1, height);
                x += 4;
            }
            g.setColor(textColor);
            g.drawString(item.text, x, p.baseline);
            if (link != null && !link.button) {
                // The underline lies 1 px below the baseline and spans the item.
                g.drawLine(p.x, p.baseline + 1, p.x + p.width - 1, p.baseline + 1);
            }
        }

        /** A click runs the link under the mouse, else the default action. */
        private void click(MouseEvent event) {
            // A release outside the view runs nothing.
            if (!contains(event.getPoint())) {
                return;
            }
            boolean right = SwingUtilities.isRightMouseButton(event);
            Placed p = placedAt(event.getPoint());
            if (p != null && p.item.link != null) {
                Link link = p.item.link;
                // A right click runs the right command if there is one, else the left one.
                runCommand(right && link.right != null ? link.right : link.left);
            } else if (defaultListener != null) {
                ActionEvent action = right ? rightEvent : leftEvent;
                if (action != null) {
                    defaultListener.actionPerformed(action);
                }
            }
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return scrollSpeed;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // One page is the visible height less one step, and at least one step. For example,
            // height 200 with speed 16 gives 184.
            return Math.max(scrollSpeed, visible.height - scrollSpeed);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The view takes the viewport's width, so the text wraps instead of scrolling
            // sideways.
            return true;
        }

        /** A view shorter than the viewport is stretched, so that its background fills it. */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Compares against the preferred height, which lays the text out at the current width.
            return getParent() != null && getParent().getHeight() > getPreferredSize().height;
        }
    }
}
