/*
 * Draws a button from a vertical colour gradient plus centred text, using its own mouse events as
 * its only input. Pressing sets the pressed state, and entering or leaving the button sets the
 * hovered state. These two states pick the gradient that paint uses. Releasing completes a click
 * only when the press began on an enabled button and the release lands inside its bounds. A click
 * reaches the listeners first and then the chat command.
 */
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * A button drawn as a colour trend with its text. A click hands an ActionEvent with its action
 * command, unchanged, to the listeners; a button with a chat function also runs that command
 * through its client. It is no Container, so the search window can tell it from the user panels.
 */
public class GraphicalButton extends Component implements MouseListener {
    private static final long serialVersionUID = 1L;
    public static final Color[] LIGHTRED_TREND = {new Color(255, 214, 214), new Color(232, 124, 124)};
    public static final Color[] DARKRED_TREND = {new Color(214, 84, 84), new Color(150, 24, 24)};
    private static final Color[] STANDARD_TREND = {new Color(250, 250, 255), new Color(176, 174, 240)};
    private static final Color[] PRESSED_TREND = {new Color(176, 174, 240), new Color(230, 230, 255)};
    private static final Color[] HOVER_TREND = {new Color(255, 255, 255), new Color(200, 198, 250)};
    private final GroupChat groupChat;
    private final String text;
    /**
     * Kept in the order added, and mouseReleased notifies them in that order.
     */
    private final Vector listeners = new Vector();
    /**
     * Starts as the button text; setActionCommand replaces it.
     */
    private String actionCommand;
    private Color[] normalTrend = STANDARD_TREND;
    private Color[] pressedTrend = PRESSED_TREND;
    private Color[] hoverTrend = HOVER_TREND;
    private boolean doubleHeight;
    private boolean pressed;
    private boolean hovered;
    private String chatFunction;
    /**
     * Read only when chatFunction is set.
     */
    private boolean once;

    private GraphicalButton(GroupChat groupChat, String text) {
        this.groupChat = groupChat;
        this.text = text;
        actionCommand = text;
        // The button listens to itself, so it needs no outside wiring to track press, hover and
        // release.
        addMouseListener(this);
    }

    public static GraphicalButton getButton(String text) {
        return new GraphicalButton(null, text);
    }

    /**
     * A button whose chat function runs through this client.
     */
    public static GraphicalButton getButton(GroupChat groupChat, String text) {
        return new GraphicalButton(groupChat, text);
    }

    public void addActionListener(ActionListener listener) {
        listeners.addElement(listener);
    }

    public void setActionCommand(String command) {
        actionCommand = command;
    }

    public GraphicalButton setDoubleHeight() {
        doubleHeight = true;
        return this;
    }

    /**
     * The colours of the button at rest, pressed and under the mouse.
     */
    public void setTrend(Color[] normal, Color[] pressed, Color[] hover) {
        normalTrend = normal;
        pressedTrend = pressed;
        hoverTrend = hover;
    }

    /**
     * A click sends the command to the channel; once disables the button after its first click.
     */
    public void setChatFunction(String command, boolean closeWindow, boolean once) {
        chatFunction = command;
        this.once = once;
    }

    private Font getTextFont() {
        Font font = getFont();
        return font != null ? font : new Font("SansSerif", Font.BOLD, 12);
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics metrics = getFontMetrics(getTextFont());
        // Example: a font height of 15 gives a height of 23, or 46 when doubled. The width adds
        // 16, which is 8 px on each side of the text.
        int height = metrics.getHeight() + 8;
        return new Dimension(metrics.stringWidth(text) + 16, doubleHeight ? 2 * height : height);
    }

    @Override
    public Dimension getMinimumSize() {
        // A minimum equal to the preferred size keeps layouts from squeezing the text.
        return getPreferredSize();
    }

    @Override
    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // The pressed state wins over hover, and hover wins over rest.
        TextPanel.drawMultiColorTrendRect(g, 0, 0, width, height, pressed ? pressedTrend : hovered ? hoverTrend
                : normalTrend);
        g.setColor(Color.gray);
        // The outline uses width - 1 and height - 1 so its right and bottom edges fall inside the
        // component.
        g.drawRect(0, 0, width - 1, height - 1);
        Font font = getTextFont();
        FontMetrics metrics = getFontMetrics(font);
        g.setFont(font);
        g.setColor(isEnabled() ? Color.black : Color.gray);
        // Example: height 23, font height 15 and ascent 12 put the baseline at (23 - 15) / 2 + 12
        // = 16.
        g.drawString(text, (width - metrics.stringWidth(text)) / 2, (height - metrics.getHeight()) / 2
                + metrics.getAscent());
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // A disabled button never becomes pressed, so its release cannot count as a click.
        pressed = isEnabled();
        repaint();
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        // Dragging out of the button before releasing cancels the click, since the point must
        // still lie inside.
        boolean clicked = pressed && contains(event.getPoint());
        pressed = false;
        repaint();
        if (clicked) {
            ActionEvent action = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
            for (int i = 0; i < listeners.size(); i++) {
                ((ActionListener) listeners.elementAt(i)).actionPerformed(action);
            }
            if (chatFunction != null) {
                // The listeners have already run by this point. The command goes to the channel
                // that the last OPEN_SEARCH_WINDOW named.
                groupChat.send(groupChat.channel, chatFunction);
                if (once) {
                    // Once disabled, the text paints grey and mousePressed no longer arms the
                    // button.
                    setEnabled(false);
                }
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        hovered = true;
        repaint();
    }

    @Override
    public void mouseExited(MouseEvent event) {
        hovered = false;
        repaint();
    }
}
