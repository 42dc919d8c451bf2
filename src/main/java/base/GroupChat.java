package base;

import base.module.Protocol;
import base.module.Server;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

import unnamed.MessageSink;
import unnamed.SearchWindow;

/**
 * The client core and its start: it connects to the chat server, logs in with a nick, enters
 * the search channel and drives the search window with the server's messages, on the Swing
 * thread.
 */
public class GroupChat {
    /**
     * The channel that connect joins right after the login.
     */
    private static final String SEARCH_CHANNEL = "Suche";
    public static final char markingCharSlashM = '\u00a7';
    /**
     * The window compares these action commands by reference.
     */
    public static final String ACTION_MARKER_SEARCHFRAME_PRIVATE_MESSAGE = "searchframe-private-message";
    public static final String CLICKED_LEFT_ON_SEARCH_RESULT = "clicked-left-on-search-result";
    public static final String CLICKED_RIGHT_ON_SEARCH_RESULT = "clicked-right-on-search-result";
    /**
     * Fires CLOSE_ALL_WINDOWS when the server ends the session.
     */
    public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);
    /**
     * isButler matches this name ignoring case; notice shows its texts as sent by it.
     */
    private static final String BUTLER = "James";
    public final Protocol protocol = new Protocol();
    public MessageSink searchFrame;
    /**
     * The channel that the server opened the search window for.
     */
    String channel;
    private final String nick;
    private Server server;
    /**
     * Both tables are keyed by the caller's key: one history and one position per key.
     */
    private final Hashtable textHistories = new Hashtable();
    private final Hashtable historyPositions = new Hashtable();
    /**
     * Counts every placed window; moveToUniquePosition cycles through ten places with it.
     */
    private int placedFrames;

    /**
     * Arguments: host, port, nick.
     */
    public static void main(String[] args) throws IOException {
        // Exits with status 2 on a wrong argument count. A port that is not a number throws
        // NumberFormatException.
        if (args.length != 3) {
            System.err.println("Usage: GroupChat <host> <port> <nick>");
            System.exit(2);
        }
        new GroupChat(args[2]).connect(args[0], Integer.parseInt(args[1]));
    }

    public GroupChat(String nick) {
        this.nick = nick;
    }

    /**
     * Logs in and enters the search channel; the server answers with the window to open.
     */
    public void connect(String host, int port) throws IOException {
        // put and send need this Server; before connect there is none.
        server = new Server(host, port, this);
        // LOGIN is sent before JOIN.
        Protocol login = protocol.newProtocol("LOGIN");
        login.set("NICK", nick);
        put(login);
        Protocol join = protocol.newProtocol("JOIN");
        join.set("CHANNEL", SEARCH_CHANNEL);
        put(join);
    }

    /**
     * Called by the server's reader thread for each message.
     */
    public void receive(final Protocol message) {
        // Moves the work to the Swing thread. searchFrame and the windows are touched only there,
        // and the reader thread does not wait for it.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                treat(message);
            }
        });
    }

    private void treat(Protocol message) {
        if (message.isType("OPEN_SEARCH_WINDOW")) {
            // The channel is updated on every open, even when the window already exists.
            channel = message.getString("CHANNEL");
            // One search window per client: a later open shows it again and reloads its search
            // parameters.
            if (searchFrame == null) {
                searchFrame = new SearchWindow(this, channel, message.getBoolean("HOMOSEXUAL_MODE"),
                        message.getBoolean("SHOW_ADVANCED_SEARCH"), message.getBoolean("HAS_POSTCODE"), false);
            } else {
                searchFrame.show();
            }
            searchFrame.loadSearchParameters(message.get("SEARCH_REQUEST_PARAMETERS"));
        } else if (message.isType("MESSAGE")) {
            showMessage(message.getString("SENDER"), message.getString("RECIPIENTS"), message.getString("TEXT"),
                    message.getString("CHANNEL"));
        } else if (message.isType("LOGOUT")) {
            // Listeners of propertySupport close their windows.
            propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", false, true);
        } else if (searchFrame != null) {
            // Other messages that arrive before the search window exists are dropped.
            searchFrame.treat(message);
        }
    }

    private void showMessage(String sender, String recipients, String text, String channel) {
        if (searchFrame != null) {
            // The event source is a String[] of sender, recipients, text and channel. The window
            // compares the command by reference, so it must be this constant itself.
            searchFrame.actionPerformed(new ActionEvent(new String[]{sender, recipients, text, channel}, 0,
                    ACTION_MARKER_SEARCHFRAME_PRIVATE_MESSAGE));
        }
    }

    /**
     * Shows James's notice to the user in the search window.
     */
    public void notice(String text) {
        // channel is null until the server opened the search window.
        showMessage(BUTLER, nick, text, channel);
    }

    /**
     * Called by the server's reader thread when the connection is gone.
     */
    public void connectionLost() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (searchFrame != null) {
                    searchFrame.setEnabledAll(false);
                }
            }
        });
    }

    public String getNick() {
        return nick;
    }

    public boolean isButler(String nick) {
        return BUTLER.equalsIgnoreCase(nick);
    }

    public void put(Protocol message) {
        server.send(message);
    }

    /**
     * Sends a chat line or command typed in the channel.
     */
    public void send(String channel, String text) {
        Protocol message = protocol.newProtocol("SEND");
        message.set("CHANNEL", channel);
        message.set("TEXT", text);
        put(message);
    }

    /**
     * Leaves the channel. The numbers, a channel window's place to remember, are not used here.
     * Out of its one channel, the client ends its connection, and so ends once its windows close.
     */
    public void leave(String channel, int x, int y, int width, int height, int state) {
        Protocol message = protocol.newProtocol("LEAVE");
        message.set("CHANNEL", channel);
        put(message);
        // Only leaving the search channel closes the connection; while channel is null,
        // equalsIgnoreCase is false.
        if (channel.equalsIgnoreCase(this.channel)) {
            server.close();
        }
    }

    /**
     * Runs the client's own commands and returns true when the text was one: "/autotype x" pastes
     * x into the parent's field, "/pp nick" asks the server for that nick's profile.
     */
    public boolean visitMe(PrivateFrameParent parent, Frame frame, TextPanel panel, String text, boolean flag) {
        if (text.startsWith("/autotype ")) {
            // 10 is the length of "/autotype ", so "/autotype hi" pastes "hi".
            parent.pasteTextInTextField(text.substring(10));
            return true;
        }
        if (text.startsWith("/pp ")) {
            Protocol request = protocol.newProtocol("REQUEST_PROFILE");
            // 4 is the length of "/pp "; the nick is trimmed.
            request.set("NICK", text.substring(4).trim());
            put(request);
            return true;
        }
        return false;
    }

    /**
     * Each key has its own history. Storing keeps a text that is not empty at its end and returns
     * the empty text that the field then shows. Otherwise the step goes to the older (up) or newer
     * entry and returns it; past the newest it returns the empty text.
     */
    public String useTextHistory(Object key, boolean store, boolean up, String text) {
        Vector history = (Vector) textHistories.get(key);
        if (history == null) {
            textHistories.put(key, history = new Vector());
        }
        Integer stored = (Integer) historyPositions.get(key);
        // Without a stored position, the position is just past the newest entry.
        int position = stored != null ? stored.intValue() : history.size();
        if (store) {
            // An empty text is not stored, but the position still moves past the newest entry.
            if (text.length() > 0) {
                history.addElement(text);
            }
            position = history.size();
            text = "";
        } else {
            // Clamped to 0 .. size. For example, with history [a, b] and position 2: up gives a,
            // then up again gives a as well, down gives b, and down again gives "".
            position = Math.max(0, Math.min(history.size(), position + (up ? -1 : 1)));
            text = position < history.size() ? (String) history.elementAt(position) : "";
        }
        historyPositions.put(key, Integer.valueOf(position));
        return text;
    }

    /**
     * One chat line: the sender as a link (a left click pastes the nick into the message field, a
     * right click asks for its whois), the recipients and the text, whose markup characters are
     * escaped. An own line shows the sender in ownColor. The server echoes own messages with the
     * recipients as " a, b,", shown as "a, b". The search window shows neither actions nor times,
     * so those two arguments are not used.
     */
    public String generateTextPanelString(String sender, String recipients, String text, boolean action,
            String ownColor, String time, boolean clickable, boolean own) {
        // Only one trailing comma is removed: " a, b," becomes "a, b".
        String shownRecipients = recipients.trim();
        if (shownRecipients.endsWith(",")) {
            shownRecipients = shownRecipients.substring(0, shownRecipients.length() - 1);
        }
        // Without a link, the sender escapes only "_", since the bold toggles around it are the
        // only markup it sits in.
        return (own ? ownColor : "°B°") + (clickable ? makeClickable(sender, true, " ", "/w ") : "_" + escape(sender, "_")
                + "_") + "°° an " + escape(shownRecipients, "°#_") + ": " + escape(text, "°#_");
    }

    /**
     * The nick as a link: a left click runs left + nick, a right click right + nick.
     */
    public static String makeClickable(String nick, boolean bold, String left, String right) {
        String escaped = escape(nick, "|<");
        // Sender "Tom" with bold, " " and "/w " gives "°>_hTom| Tom|/w Tom<°". "|" and "<" are
        // escaped so they cannot end a field or the link.
        return "°>" + (bold ? "_h" : "") + escaped + "|" + left + escaped + "|" + right + escaped + "<°";
    }

    /**
     * Puts a backslash before the backslashes and the given markup characters.
     */
    private static String escape(String text, String special) {
        // Backslashes are escaped too, so TextPanel's unescape gives back the text exactly.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || special.indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * The partners of a message besides oneself, the sender and the recipients, in alphabetical
     * order and joined by ", "; the sender alone when nobody else is left.
     */
    public String getNormalizedNicklist(String sender, String recipients) {
        String list = getPartners(sender, recipients).toString();
        // Strips the brackets of Vector.toString: "[a, b]" becomes "a, b".
        return list.substring(1, list.length() - 1);
    }

    /**
     * As getNormalizedNicklist, but a Vector of the nicks when there are several.
     */
    public Object getNormalizedNicklistAsVector(String sender, String recipients) {
        Vector partners = getPartners(sender, recipients);
        // A single partner comes back as a String, several as a Vector.
        return partners.size() == 1 ? partners.elementAt(0) : partners;
    }

    private Vector getPartners(String sender, String recipients) {
        Vector partners = new Vector();
        // Tokens are trimmed and empty ones skipped. Own nick is dropped ignoring case; a
        // duplicate is dropped only when its case matches too.
        StringTokenizer tokenizer = new StringTokenizer(sender + "," + recipients, ",");
        while (tokenizer.hasMoreTokens()) {
            String partner = tokenizer.nextToken().trim();
            if (partner.length() > 0 && !partner.equalsIgnoreCase(nick) && !partners.contains(partner)) {
                partners.addElement(partner);
            }
        }
        if (partners.isEmpty()) {
            // When nobody else is left, the sender is used as given, untrimmed, even if it is
            // one's own nick.
            partners.addElement(sender);
        }
        Collections.sort(partners, String.CASE_INSENSITIVE_ORDER);
        return partners;
    }

    /**
     * Loads a picture from the classpath, such as "pics/search/button_X_50.gif"; null when it is
     * not there.
     */
    public KImage getImage(String path) {
        // Loaded through the class loader, so the path is relative to the classpath root, with no
        // leading "/".
        URL url = GroupChat.class.getClassLoader().getResource(path);
        return url == null ? null : new KImage(new ImageIcon(url).getImage());
    }

    /**
     * The component gets the focus once its window shows.
     */
    public void registerForFocus(final Component component) {
        // invokeLater runs the request after the events already queued, such as the window being
        // shown.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                component.requestFocusInWindow();
            }
        });
    }

    /**
     * Places each new window 30 pixels further down and right than the one before, in a cycle of
     * ten, and shows it when asked.
     */
    public void moveToUniquePosition(Frame frame, boolean show) {
        // Window 1 lands at (60, 60), window 10 at (330, 330), and window 11 at (60, 60) again.
        int offset = 30 * (placedFrames++ % 10);
        frame.setLocation(60 + offset, 60 + offset);
        if (show) {
            frame.setVisible(true);
        }
    }

    /**
     * F1 asks for help, as "/help" typed in the window would.
     */
    public void doFunctionKeyActions(PrivateFrameParent parent, int keyCode, int modifiers) {
        if (keyCode == KeyEvent.VK_F1) {
            // Other keys are ignored.
            parent.handleMsg("/help", false, false);
        }
    }

    public static void out(String text) {
        System.out.println(text);
    }

    /**
     * Notes the nick, with the time, as the newest under the index.
     */
    public static void addLastNick(Vector[] nicks, Vector[] times, String nick, int index) {
        // nicks[index] and times[index] are parallel and must stay the same length. A nick noted
        // again moves to the end with a new time.
        int old = nicks[index].indexOf(nick);
        if (old >= 0) {
            nicks[index].removeElementAt(old);
            times[index].removeElementAt(old);
        }
        nicks[index].addElement(nick);
        times[index].addElement(Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * The newest nick under the index, when it was noted within the interval; else null.
     */
    public static String getLastNick(Vector[] nicks, Vector[] times, int index, long interval) {
        int last = nicks[index].size() - 1;
        // The interval is in milliseconds. Only the newest nick is checked; older ones are never
        // returned.
        if (last >= 0 && System.currentTimeMillis() - ((Long) times[index].elementAt(last)).longValue() <= interval) {
            return (String) nicks[index].elementAt(last);
        }
        return null;
    }

    public static Point getLocationOnScreen(MouseEvent event) {
        return event.getLocationOnScreen();
    }
}
