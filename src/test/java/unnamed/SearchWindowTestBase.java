package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import base.GroupChat;
import base.TextPanel;
import base.module.Protocol;

import chatserver.ChatServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the chat server stand-in on a free loopback port for each test, connects real clients
 * to it, and drives their search windows as a user would, on the Swing thread.
 */
abstract class SearchWindowTestBase {
    ChatServer server;
    private final Vector<GroupChat> clients = new Vector<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 makes the server bind a free port, which connect reads back with getPort, so
        // tests do not clash over a fixed port.
        server = new ChatServer(0, "stubs/members.txt");
        server.start();
    }

    @AfterEach
    void closeAll() throws Exception {
        // Windows are disposed on the Swing thread, and before the server closes.
        onEdt(() -> {
            for (GroupChat client : clients) {
                if (client.searchFrame != null) {
                    ((SearchWindow) client.searchFrame).dispose();
                }
            }
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
            return null;
        });
        server.close();
    }

    /** Starts a client as the README does and waits for its window and first results. */
    SearchWindow connect(String nick) throws Exception {
        GroupChat client = new GroupChat(nick);
        clients.add(client);
        client.connect("localhost", server.getPort());
        // This waits for at least one search result, not just the window, so a members file that
        // gives this nick no results makes connect fail after the 10 s timeout.
        waitFor("the search window of " + nick, () -> client.searchFrame != null
                && ((Vector<?>) get(client.searchFrame, "searchResults")).size() > 0);
        return (SearchWindow) client.searchFrame;
    }

    /**
     * Must not be called on the Swing thread itself, where invokeAndWait throws. Exceptions from
     * the task are rethrown here unwrapped. Errors such as AssertionError are not caught, so they
     * arrive wrapped in an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 30 ms for up to 10 s, always checking the condition on the Swing thread;
        // fail throws and so ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        return (T) field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks up from the runtime class, so private fields of superclasses are found too; a
        // field in a subclass hides one of the same name higher up.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String name, Object... args) throws Exception {
        // Only methods declared by the target's own class are searched, not inherited ones. They
        // are matched by name and argument count alone, so with overloads of equal count the one
        // picked depends on reflection order.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return (T) method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The control registered under the name, such as "ageFrom" or "chat". */
    static <T> T component(SearchWindow window, String name) throws Exception {
        return call(window, "findComponent", name);
    }

    static Vector<Protocol> searchResults(SearchWindow window) throws Exception {
        // A copy, so later changes to the window's list do not show in what the test holds.
        return new Vector<>((Vector<Protocol>) get(window, "searchResults"));
    }

    /** The texts of the window's recorded chat messages. */
    static Vector<String> chatTexts(SearchWindow window) throws Exception {
        Vector<String> texts = new Vector<>();
        for (Object message : new Vector<>((Vector<?>) get(window, "recentMessages"))) {
            // Each recorded message is a String array with the text at index 2.
            texts.add(((String[]) message)[2]);
        }
        return texts;
    }

    static void waitForChat(SearchWindow window, String part) throws Exception {
        waitFor("\"" + part + "\" in the chat of " + window.groupChat.getNick(), () ->
                chatTexts(window).stream().anyMatch(text -> text != null && text.contains(part)));
    }

    /** Hands the component a mouse event at (x, y) as the mouse would; right: the right button. */
    static void mouse(Component component, int id, int x, int y, boolean right, int modifiers) throws Exception {
        onEdt(() -> {
            // Only press and release name a button. Only press sets the button-down mask, since on
            // release the button is no longer down. The popup-trigger flag follows the right
            // button for both.
            int button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED
                    ? right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1 : MouseEvent.NOBUTTON;
            int mask = id == MouseEvent.MOUSE_PRESSED
                    ? right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK : 0;
            component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), mask | modifiers, x, y, 1,
                    right, button));
            return null;
        });
    }

    /** Presses and releases the mouse on the component at (x, y). */
    static void click(Component component, int x, int y, boolean right, int modifiers) throws Exception {
        mouse(component, MouseEvent.MOUSE_PRESSED, x, y, right, modifiers);
        mouse(component, MouseEvent.MOUSE_RELEASED, x, y, right, modifiers);
    }

    static void click(Component component) throws Exception {
        // (2, 2) lands just inside the component's top-left corner.
        click(component, 2, 2, false, 0);
    }

    static void click(SearchWindow window, String name) throws Exception {
        click((Component) component(window, name));
    }

    /** Types the text into the field and presses Enter. */
    static void enter(JTextField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            // Fires the action listeners as Enter would, without needing focus or key events.
            field.postActionEvent();
            return null;
        });
    }

    /** Hands the component's key listeners a key press or release, wherever the focus is. */
    static void key(Component component, int id, int keyCode, int modifiers) throws Exception {
        onEdt(() -> {
            KeyEvent event = new KeyEvent(component, id, System.currentTimeMillis(), modifiers, keyCode,
                    KeyEvent.CHAR_UNDEFINED);
            // Listeners are called directly, bypassing focus and event dispatch; any id other than
            // KEY_PRESSED is treated as a release.
            for (KeyListener listener : component.getKeyListeners()) {
                if (id == KeyEvent.KEY_PRESSED) {
                    listener.keyPressed(event);
                } else {
                    listener.keyReleased(event);
                }
            }
            return null;
        });
    }

    /** The text panel's drawing surface, which takes its mouse events. */
    static Component view(TextPanel panel) throws Exception {
        return get(panel, "view");
    }

    /** Where the text panel shows the word (its last occurrence), as laid out for the screen. */
    static Rectangle wordBounds(TextPanel panel, String word) throws Exception {
        return onEdt(() -> {
            // Lays out for the current view width first, so the bounds match what a click there
            // would hit.
            call(panel, "layoutText", view(panel).getWidth());
            Rectangle bounds = null;
            for (Object placed : (Vector<?>) get(panel, "placed")) {
                if (word.equals(get(get(placed, "item"), "text"))) {
                    // Later matches overwrite earlier ones, so the last occurrence wins; the copy
                    // keeps the panel's own rectangle unchanged.
                    bounds = new Rectangle((Rectangle) placed);
                }
            }
            if (bounds == null) {
                throw new AssertionError("\"" + word + "\" is not shown");
            }
            return bounds;
        });
    }

    /** Clicks the word in the text panel. */
    static void clickWord(TextPanel panel, String word, boolean right) throws Exception {
        Rectangle bounds = wordBounds(panel, word);
        // Clicks the centre: bounds (10, 20, 40, 12) give (30, 26).
        click(view(panel), bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, right, 0);
    }

    /** The showing frame whose title starts with the text. */
    static Frame frame(String title) throws Exception {
        waitFor("the window \"" + title + "\"", () -> findFrame(title) != null);
        return onEdt(() -> findFrame(title));
    }

    private static Frame findFrame(String title) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().startsWith(title)) {
                return frame;
            }
        }
        return null;
    }

    /** All components of the given type inside the container, in tree order. */
    static <T> Vector<T> all(Container container, Class<T> type) {
        Vector<T> found = new Vector<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                // Pre-order: a matching container comes before its matching children.
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /** Lets the next SUCHEN pass the 3 s cooldown, as waiting would. */
    static void coolDown(SearchWindow window) throws Exception {
        onEdt(() -> {
            set(window, "lastSearchTime", 0L);
            return null;
        });
    }
}
