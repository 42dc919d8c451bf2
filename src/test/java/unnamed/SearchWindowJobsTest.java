/*
 * Drives the search window end to end, with one test for each user task. Each test connects
 * clients with connect, acts through clicks, key presses and form fields, then waits with waitFor
 * or waitForChat until the server's reply reaches the window. Named controls come from component
 * and private fields from get. Every read or change of Swing state goes through onEdt, so it runs
 * on the event thread. The static helpers at the end turn result vectors into nick lists and find
 * the card panel of a result; the rules test reuses talk.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import base.GraphicalButton;
import base.TextPanel;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of the search window, run as a user runs it: real clients on the chat
 * server stand-in.
 */
class SearchWindowJobsTest extends SearchWindowTestBase {

    @Test
    void startOpensTheWindowWithTheStoredOptionsAndSearches() throws Exception {
        SearchWindow anna = connect("Anna");
        // The title carries the channel and the user's nick, the forTalk box comes from the stored
        // options, and the first search fills one page of 20 cards.
        assertEquals("Channel: Suche,  Nickname: Anna", onEdt(() -> anna.mainFrame.getTitle()));
        assertTrue(onEdt(() -> ((JCheckBox) component(anna, "forTalk")).isSelected()));
        assertEquals(20, onEdt(() -> ((Container) get(anna, "searchResultsContainer")).getComponentCount()));
    }

    @Test
    void theFormShapesTheSearch() throws Exception {
        SearchWindow anna = connect("Anna");
        onEdt(() -> {
            ((JTextField) component(anna, "ageFrom")).setText("20");
            ((JTextField) component(anna, "ageTo")).setText("25");
            ((JComboBox<?>) component(anna, "gender")).setSelectedIndex(1);
            ((JTextField) component(anna, "tags")).setText("Musik");
            return null;
        });
        // A search within three seconds of the last one is dropped, so the test waits out that
        // pause before clicking doSearch.
        coolDown(anna);
        click(anna, "doSearch");
        // Compared as sets, so the order of the two results does not matter.
        waitFor("the new results", () -> new TreeSet<>(nicks(searchResults(anna))).equals(new TreeSet<>(Arrays.asList(
                "Dora", "Tina"))));
    }

    @Test
    void searchFillsFourColumnsAndAnEmptyResultShowsTheForm() throws Exception {
        SearchWindow anna = connect("Anna");
        Container results = get(anna, "searchResultsContainer");
        // Cards sit in a four-column grid, and wordBounds must find both the nick and the age,
        // turned into text, on the first card.
        assertEquals(4, ((GridLayout) results.getLayout()).getColumns());
        Protocol first = searchResults(anna).get(0);
        wordBounds(card(anna, 0), first.getString("NICK"));
        wordBounds(card(anna, 0), first.getByte("AGE") + "");
        onEdt(() -> {
            ((JTextField) component(anna, "ageFrom")).setText("70");
            ((JTextField) component(anna, "ageTo")).setText("80");
            return null;
        });
        coolDown(anna);
        click(anna, "doSearch");
        waitFor("the no-results panel", () -> ((TextPanel) get(anna, "noResultsPanel")).isShowing());
        assertTrue(onEdt(() -> ((Component) component(anna, "ageFrom")).isShowing()));
    }

    @Test
    void pagingLoadsAMissingPageAndShowsALoadedOneAtOnce() throws Exception {
        SearchWindow anna = connect("Anna");
        Container results = get(anna, "searchResultsContainer");
        // Page names are zero-based, so jumpToPage-S-1 is the second page. It is not loaded yet,
        // so the window must fetch it; afterwards the results vector holds 20 + 11 = 31 entries
        // and the grid shows the 11 cards of that page.
        click(anna, "jumpToPage-S-1");
        waitFor("page 2", () -> searchResults(anna).size() == 31 && results.getComponentCount() == 11);
        // Page 0 is already held, so it shows at once and the count is checked without waiting.
        click(anna, "jumpToPage-S-0");
        assertEquals(20, onEdt(() -> results.getComponentCount()));
    }

    @Test
    void friendsTabShowsOnlineFriendsAndFollowsTheirComingAndGoing() throws Exception {
        SearchWindow anna = connect("Anna");
        click(anna, "friendsTab");
        // Only online friends are listed: a friend who connects is added, and one whose window is
        // disposed is removed.
        waitFor("Clara", () -> nicks(get(anna, "friendResults")).equals(Arrays.asList("Clara")));
        SearchWindow bernd = connect("Bernd");
        waitFor("Bernd coming", () -> nicks(get(anna, "friendResults")).equals(Arrays.asList("Bernd", "Clara")));
        onEdt(() -> {
            bernd.dispose();
            return null;
        });
        waitFor("Bernd going", () -> nicks(get(anna, "friendResults")).equals(Arrays.asList("Clara")));
        // With twenty friends on the first page, the next one to come opens a second page.
        onEdt(() -> {
            // Copies the field map of the one listed friend into 19 new results with other nicks,
            // so the list holds 20, a full page.
            Vector<Protocol> friends = new Vector<>(get(anna, "friendResults"));
            for (int i = 1; i < 20; i++) {
                Protocol friend = new Protocol().newProtocol("RESULT");
                ((Map<Object, Object>) get(friend, "fields")).putAll(get(friends.get(0), "fields"));
                friend.set("NICK", "Freund" + i);
                friends.add(friend);
            }
            anna.setFriendResults(friends);
            return null;
        });
        // Connecting the second client again makes it the 21st online friend, which needs page
        // index 1.
        connect("Bernd");
        waitFor("a second page", () -> component(anna, "jumpToPage-F-1") != null);
    }

    @Test
    void shownResultsFollowTheOnlineStatus() throws Exception {
        SearchWindow anna = connect("Anna");
        // Before the second client connects, its result is offline and its card shows one picture;
        // once it connects, IS_ONLINE turns true and the card shows the other picture.
        assertFalse(result(anna, "Bernd").getBoolean("IS_ONLINE"));
        assertTrue(showsPicture(card(anna, indexOf(anna, "Bernd")), "pics/py_r.gif"));
        connect("Bernd");
        waitFor("Bernd online", () -> result(anna, "Bernd").getBoolean("IS_ONLINE"));
        assertTrue(showsPicture(card(anna, indexOf(anna, "Bernd")), "pics/py_g.gif"));
        // A jump from page 1 to page 3 leaves the slots of page 2 empty.
        onEdt(() -> {
            ((JTextField) component(anna, "ageTo")).setText("60");
            return null;
        });
        coolDown(anna);
        click(anna, "doSearch");
        waitFor("three pages", () -> (int) get(anna, "searchResultTotal") == 44);
        // Jumping straight to index 2 loads that page, and the vector still reaches size 44. The
        // first member of page 3 therefore sits at index 40, while the slots of page 2 stay empty.
        click(anna, "jumpToPage-S-2");
        waitFor("page 3", () -> searchResults(anna).size() == 44);
        Protocol onPageThree = searchResults(anna).get(40);
        assertFalse(onPageThree.getBoolean("IS_ONLINE"));
        // Connecting that member must update its status even though the page in between was never
        // loaded.
        connect(onPageThree.getString("NICK"));
        waitFor("the member on page 3 online", () -> searchResults(anna).get(40).getBoolean("IS_ONLINE"));
    }

    @Test
    void aPickedTopTagGoesIntoTheForm() throws Exception {
        SearchWindow anna = connect("Anna");
        click(anna, "topTags");
        Frame frame = frame("Beliebteste Tags");
        TextPanel tags = all(frame, TextPanel.class).get(0);
        // Each picked word is appended to the frame's field after a comma. The first button then
        // copies the field into the form and closes the frame.
        clickWord(tags, "kino", false);
        clickWord(tags, "yoga", false);
        assertEquals("kino, yoga", onEdt(() -> all(frame, JTextField.class).get(0).getText()));
        click(all(frame, GraphicalButton.class).get(0));
        assertEquals("kino, yoga", onEdt(() -> ((JTextField) component(anna, "tags")).getText()));
        assertFalse(onEdt(() -> frame.isShowing()));
    }

    @Test
    void aClickOnAResultOpensTheMiniWhoisThatSendsAMessageAndHi() throws Exception {
        SearchWindow bernd = connect("Bernd");
        SearchWindow anna = connect("Anna");
        // A click at (1, 1) on a card's view opens the mini whois frame titled with that nick.
        click(view(card(anna, indexOf(anna, "Bernd"))), 1, 1, false, 0);
        Frame whois = frame("MiniWhois: Bernd");
        Vector<GraphicalButton> buttons = onEdt(() -> all(whois, GraphicalButton.class));
        // The second button waves. The first button sends the field's text: pressed while the
        // field is empty it leaves the frame open, and after a message is sent the frame closes.
        click(buttons.get(1));
        waitForChat(bernd, "Anna winkt dir zu");
        click(buttons.get(0));
        assertTrue(onEdt(() -> whois.isShowing()));
        onEdt(() -> {
            all(whois, JTextField.class).get(0).setText("Hallo Bernd");
            return null;
        });
        click(buttons.get(0));
        waitForChat(bernd, "Hallo Bernd");
        assertFalse(onEdt(() -> whois.isShowing()));
    }

    @Test
    void theHiButtonOfAResultCardWaves() throws Exception {
        SearchWindow bernd = connect("Bernd");
        SearchWindow anna = connect("Anna");
        // The spaces are part of the word as the card shows it.
        clickWord(card(anna, indexOf(anna, "Bernd")), "  Hi  ", false);
        waitForChat(bernd, "Anna winkt dir zu");
    }

    @Test
    void partnersWhoWroteToEachOtherChatThroughTheMessageField() throws Exception {
        SearchWindow anna = connect("Anna");
        SearchWindow bernd = connect("Bernd");
        JTextField field = component(anna, "message2");
        // With no partner chosen, the line is refused with a notice in the chat.
        enter(field, "Hallo?");
        assertTrue(chatTexts(anna).contains("Es ist kein Nickname zum ansprechen ausgew\u00e4hlt."));
        // After talk each user lists the other, so the next line goes to that partner and clears
        // the field; the up key then brings the last sent line back.
        talk(anna, bernd);
        assertEquals(Arrays.asList("Bernd"), onEdt(() -> anna.getSelectedNickList()));
        assertEquals(Arrays.asList("Anna"), onEdt(() -> bernd.getSelectedNickList()));
        enter(field, "Wie geht es dir?");
        waitForChat(bernd, "Wie geht es dir?");
        assertEquals("", onEdt(() -> field.getText()));
        key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, 0);
        assertEquals("Wie geht es dir?", onEdt(() -> field.getText()));
        onEdt(() -> {
            field.setText("");
            return null;
        });
        // Clicking a nick in the chat puts it into the empty message field.
        clickWord(component(anna, "chat"), "Bernd", false);
        assertEquals("Bernd", onEdt(() -> field.getText()));
    }

    @Test
    void theUserListShowsPicturesAndTheLabelAndRemovesAPartner() throws Exception {
        SearchWindow anna = connect("Anna");
        SearchWindow bernd = connect("Bernd");
        talk(anna, bernd);
        TextPanel picture = component(anna, "pic2");
        assertTrue(onEdt(() -> picture.isShowing()));
        assertTrue(onEdt(() -> ((JLabel) component(anna, "msgDescr")).getText().contains("Bernd")));
        // Clicking the partner's picture in pic2 opens that partner's mini whois.
        click(view(picture), 5, 5, false, 0);
        frame("MiniWhois: Bernd");
        Container users = get(anna, "userListContainer");
        Component label = onEdt(() -> ((Container) users.getComponent(0)).getComponent(0));
        // The mouse enters the label before its closeIcon is clicked. The click empties the
        // selection and hides the picture.
        mouse(label, MouseEvent.MOUSE_ENTERED, 2, 2, false, 0);
        JLabel close = get(label, "closeIcon");
        click(close);
        assertEquals(Arrays.asList(), onEdt(() -> anna.getSelectedNickList()));
        assertFalse(onEdt(() -> picture.isShowing()));
    }

    @Test
    void theChatDetachesAndMaximizes() throws Exception {
        SearchWindow anna = connect("Anna");
        Component search = get(anna, "searchComponent");
        Component chat = get(anna, "chatComponent");
        GridLayout users = (GridLayout) ((Container) get(anna, "userListContainer")).getLayout();
        // maxChat hides the search part and widens the user list from 4 to 8 columns; a second
        // click restores both.
        click(anna, "maxChat");
        assertFalse(onEdt(() -> search.isShowing()));
        assertEquals(8, users.getColumns());
        click(anna, "maxChat");
        assertTrue(onEdt(() -> search.isShowing()));
        assertEquals(4, users.getColumns());
        JFrame chatFrame = get(anna, "chatFrame");
        // attachChat moves the chat component into its own frame, and a second click moves it back
        // into the main frame.
        click(anna, "attachChat");
        assertTrue(onEdt(() -> chatFrame.isShowing() && SwingUtilities.isDescendingFrom(chat, chatFrame)));
        click(anna, "attachChat");
        assertTrue(onEdt(() -> !chatFrame.isShowing() && SwingUtilities.isDescendingFrom(chat, anna.mainFrame)));
    }

    @Test
    void helpAndEmergencyCallReachTheServer() throws Exception {
        SearchWindow anna = connect("Anna");
        // Each button passes once the server's answer appears in the chat.
        click(anna, "help");
        waitForChat(anna, "Im Suchfenster");
        click(anna, "admincall");
        waitForChat(anna, "Ein Admin wurde gerufen");
    }

    @Test
    void closingTheWindowStoresTheOptionsForTheNextStart() throws Exception {
        SearchWindow anna = connect("Anna");
        onEdt(() -> {
            ((JTextField) component(anna, "tags")).setText("kino");
            // The client's reference to the search frame is already null when onEdt returns.
            // Storing the options reaches the server later, so the test waits for that.
            anna.mainFrame.dispatchEvent(new WindowEvent(anna.mainFrame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertNull(anna.groupChat.searchFrame);
        // The stored options are keyed by the nick in lower case.
        waitFor("the options stored", () -> ((Map<?, ?>) get(server, "storedOptions")).containsKey("anna"));
        SearchWindow again = connect("Anna");
        // The next window of the same user starts with the stored tags.
        assertEquals("kino", onEdt(() -> ((JTextField) component(again, "tags")).getText()));
    }

    @Test
    void aNickInTheChatFloatsAnInstantWhoisBox() throws Exception {
        SearchWindow anna = connect("Anna");
        SearchWindow bernd = connect("Bernd");
        talk(anna, bernd);
        TextPanel chat = component(anna, "chat");
        Container target = get(chat, "instantWhoisTarget");
        Rectangle nick = wordBounds(chat, "Bernd");
        // Moving the mouse over the nick in the chat places a box carrying that nick inside the
        // target's bounds.
        mouse(view(chat), MouseEvent.MOUSE_MOVED, nick.x + 2, nick.y + 2, false, 0);
        JLabel box = onEdt(() -> (JLabel) target.getComponent(0));
        assertEquals("Bernd", box.getText());
        assertTrue(onEdt(() -> new Rectangle(target.getSize()).contains(box.getBounds())));
        // Moving to the lower left, away from the nick, still leaves exactly one child in the
        // target.
        mouse(view(chat), MouseEvent.MOUSE_MOVED, 1, chat.getHeight() - 2, false, 0);
        assertEquals(1, onEdt(() -> target.getComponentCount()));
    }

    @Test
    void theShadowBorderDarkensTheEdgeOfAResultCard() throws Exception {
        SearchWindow anna = connect("Anna");
        JComponent entry = onEdt(() -> (JComponent) ((Container) get(anna, "searchResultsContainer")).getComponent(0));
        BufferedImage image = onEdt(() -> {
            // Only the border is painted, onto a white image the size of the card.
            BufferedImage painted = new BufferedImage(entry.getWidth(), entry.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = painted.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, entry.getWidth(), entry.getHeight());
            entry.getBorder().paintBorder(entry, g, 0, 0, entry.getWidth(), entry.getHeight());
            return painted;
        });
        int middle = image.getWidth() / 2;
        // Four pixels above the bottom the edge is dark, with red below 160, while the middle of
        // the card stays white.
        assertTrue(new Color(image.getRGB(middle, image.getHeight() - 4)).getRed() < 160);
        assertEquals(Color.white.getRGB(), image.getRGB(middle, image.getHeight() / 2));
    }

    /** Anna and Bernd write to each other, so that each lists the other. */
    static void talk(SearchWindow anna, SearchWindow bernd) throws Exception {
        // Nicks in the /p command are written in lower case. The test then waits until each side
        // lists exactly one partner.
        enter(component(anna, "message2"), "/p bernd:Hallo Bernd");
        waitForChat(bernd, "Hallo Bernd");
        enter(component(bernd, "message2"), "/p anna:Hallo Anna");
        waitFor("both lists", () -> anna.getSelectedCount() == 1 && bernd.getSelectedCount() == 1);
    }

    static List<String> nicks(Vector<?> results) {
        // Each element is cast to Protocol, so the vector must hold only results.
        return results.stream().map(result -> ((Protocol) result).getString("NICK")).collect(Collectors.toList());
    }

    static int indexOf(SearchWindow window, String nick) throws Exception {
        // Gives -1 when the nick is not among the results, which makes result fail inside
        // Vector.get.
        return nicks(searchResults(window)).indexOf(nick);
    }

    static Protocol result(SearchWindow window, String nick) throws Exception {
        return searchResults(window).get(indexOf(window, nick));
    }

    /** Whether the text panel shows the picture, which the client loads from the classpath. */
    static boolean showsPicture(TextPanel panel, String path) throws Exception {
        // The identity check below works because the toolkit behind ImageIcon returns the same
        // cached Image for the same resource URL.
        Image picture = new ImageIcon(SearchWindowJobsTest.class.getClassLoader().getResource(path)).getImage();
        return onEdt(() -> {
            // Lays the text out at the view's current width first, so the placed list matches what
            // is shown.
            call(panel, "layoutText", view(panel).getWidth());
            for (Object placed : (Vector<?>) get(panel, "placed")) {
                if (get(get(placed, "item"), "image") == picture) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The text panel of the shown result card at the index. */
    static TextPanel card(SearchWindow window, int index) throws Exception {
        // Relies on the panels in searchProtocols following the order of the search results.
        return (TextPanel) ((Vector<?>) get(window, "searchProtocols")).get(index);
    }
}
