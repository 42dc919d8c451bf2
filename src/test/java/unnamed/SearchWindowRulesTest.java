/*
 * Checks the rules that the search window's jobs rest on: form field filtering, search throttling,
 * paging, tag and age cleaning, chat history limits, the partner list and its slots, Tab
 * completion, flood checks, the percent bar, the top tags frame, and the end or loss of the
 * session. Many tests reach a branch directly by calling private methods with call and setting
 * private fields with set, inside onEdt. The helpers at the end feed focus events, build a search
 * request from one field, and lay out a page bar. They also simulate messages and partners in the
 * way the client hands them to the window.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import base.GraphicalButton;
import base.TextPanel;
import base.TransLabel;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs of the search window rest on.
 */
class SearchWindowRulesTest extends SearchWindowTestBase {

    @Test
    void formFieldsKeepTheirRules() throws Exception {
        SearchWindow anna = connect("Anna");
        JTextField age = component(anna, "ageFrom");
        // After a key release the age field keeps two digits, so "1a234" becomes "34".
        request(anna, "ageFrom", "1a234");
        key(age, KeyEvent.KEY_RELEASED, KeyEvent.VK_4, 0);
        assertEquals("34", onEdt(() -> age.getText()));
        JTextField tags = component(anna, "tags");
        // Gaining focus clears the hint text, and losing focus on a blank field puts the hint
        // back.
        focus(tags, FocusEvent.FOCUS_GAINED);
        assertEquals("", onEdt(() -> tags.getText()));
        request(anna, "tags", "  ");
        focus(tags, FocusEvent.FOCUS_LOST);
        assertEquals("(Begriffe durch Komma getrennt)", onEdt(() -> tags.getText()));
        JCheckBox never = component(anna, "foundNever");
        JCheckBox often = component(anna, "foundOften");
        // Clicking the first box and then the second ends with only the second selected.
        onEdt(() -> {
            never.doClick();
            often.doClick();
            return null;
        });
        assertFalse(never.isSelected());
        assertTrue(often.isSelected());
        assertTrue(((JComponent) component(anna, "labelTags")).getToolTipText().contains("Suchbegriffe"));
    }

    @Test
    void theFormFollowsTheProfile() throws Exception {
        SearchWindow anna = connect("Anna");
        // The wanted-sex choices depend on the user's profile. For the newcomer, forMarry is
        // hidden and needPLZ is shown, and clicking needPLZ brings a chat answer about the postal
        // code.
        assertEquals("lesbisch", ((JComboBox<?>) component(anna, "wantedSex")).getItemAt(1));
        assertFalse(onEdt(() -> ((Component) component(anna, "needPLZ")).isVisible()));
        SearchWindow newcomer = connect("Neuling");
        assertEquals("schwul", ((JComboBox<?>) component(newcomer, "wantedSex")).getItemAt(1));
        assertFalse(onEdt(() -> ((Component) component(newcomer, "forMarry")).isVisible()));
        assertTrue(onEdt(() -> ((Component) component(newcomer, "needPLZ")).isVisible()));
        click(newcomer, "needPLZ");
        waitForChat(newcomer, "Postleitzahl");
    }

    @Test
    void aSearchWithinThreeSecondsOfTheLastIsDropped() throws Exception {
        SearchWindow anna = connect("Anna");
        // A click within three seconds of the first search leaves lastSearchTime unchanged, so no
        // search went out; after coolDown it moves forward.
        long first = get(anna, "lastSearchTime");
        click(anna, "doSearch");
        assertEquals(first, (long) get(anna, "lastSearchTime"));
        coolDown(anna);
        click(anna, "doSearch");
        assertTrue((long) get(anna, "lastSearchTime") > first);
    }

    @Test
    void thePageBarShowsAWindowOfPagesAroundTheCurrentOne() throws Exception {
        SearchWindow anna = connect("Anna");
        // Any container can serve as the page bar. Labels are 1-based, while the page argument is
        // zero-based.
        Container pager = new Container();
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), pages(anna, pager, 5, 0));
        // On the first of five pages, the arrow button checked here is not registered under any
        // jump name.
        assertNull(onEdt(() -> ((Hashtable<?, ?>) get(anna, "namesByComponent")).get(arrow(pager, " \u25C4 "))));
        // With 30 pages at index 14 the bar shows 6 to 23 between two "..." labels. At index 28 it
        // shows 14 to 30 with no trailing "...", and the other arrow jumps to index 29. On the
        // last page that arrow has no jump name.
        assertEquals(numbers("...", 6, 23, "..."), pages(anna, pager, 30, 14));
        assertEquals(numbers("...", 14, 30, null), pages(anna, pager, 30, 28));
        assertEquals("jumpToPage-S-29", onEdt(() -> ((Hashtable<?, ?>) get(anna, "namesByComponent"))
                .get(arrow(pager, " \u25BA "))));
        assertEquals(numbers("...", 14, 30, null), pages(anna, pager, 30, 29));
        assertNull(onEdt(() -> ((Hashtable<?, ?>) get(anna, "namesByComponent")).get(arrow(pager, " \u25BA "))));
    }

    @Test
    void searchTagsAreCutStrippedAndAtMostTwenty() throws Exception {
        SearchWindow anna = connect("Anna");
        // Of the 22 tags entered, "Rock&Roll" goes out in lower case without the '&'. The
        // 30-character tag is not sent while the 29-character one is, and t21 and t22 are cut off.
        // Of the first twenty, nineteen remain, which puts t20 at index 18.
        StringBuilder tags = new StringBuilder("Rock&Roll, " + "a".repeat(30) + ", " + "b".repeat(29));
        for (int i = 4; i <= 22; i++) {
            tags.append(", t").append(i);
        }
        Vector<?> sent = request(anna, "tags", tags.toString()).getArray("SEARCH_TAG");
        assertEquals(19, sent.size());
        assertEquals("rockroll", sent.get(0));
        assertEquals("b".repeat(29), sent.get(1));
        assertEquals("t20", sent.get(18));
    }

    @Test
    void agesWithoutDigitsFallBack() throws Exception {
        SearchWindow anna = connect("Anna");
        // Non-digits are dropped, so "1a8" gives 18. An empty or overflowing lower age falls back
        // to 16, and an upper age without digits falls back to 25.
        assertEquals(18, request(anna, "ageFrom", "1a8").getByte("AGE_FROM"));
        assertEquals(16, request(anna, "ageFrom", "").getByte("AGE_FROM"));
        assertEquals(16, request(anna, "ageFrom", "99999999999").getByte("AGE_FROM"));
        assertEquals(25, request(anna, "ageTo", "bis").getByte("AGE_TO"));
    }

    @Test
    void theChatKeepsThreeHundredMessagesAndDropsARepeat() throws Exception {
        SearchWindow anna = connect("Anna");
        onEdt(() -> {
            set(anna, "historyIndex", 10);
            for (int i = 0; i < 305; i++) {
                call(anna, "recordMessage", (Object) new String[]{"Anna", "Bernd", "Nachricht " + i});
            }
            return null;
        });
        assertEquals(300, chatTexts(anna).size());
        assertEquals("Nachricht 5", chatTexts(anna).get(0));
        assertEquals(5, (int) get(anna, "historyIndex"));
        String[] message = {"Bernd", "Anna", "Hallo"};
        // The same message again at once returns false, and a clone is passed so that equal
        // content, not the same array, is tested. Backdating lastMessageTime by three seconds lets
        // the repeat through.
        assertTrue((Boolean) onEdt(() -> call(anna, "recordMessage", (Object) message)));
        assertFalse((Boolean) onEdt(() -> call(anna, "recordMessage", (Object) message.clone())));
        set(anna, "lastMessageTime", System.currentTimeMillis() - 3000);
        assertTrue((Boolean) onEdt(() -> call(anna, "recordMessage", (Object) message.clone())));
    }

    @Test
    void partnersAreListedOnlyAfterMessagesBothWaysAndUpToThirtyOne() throws Exception {
        SearchWindow anna = connect("Anna");
        // A message in one direction does not list the sender.
        message(anna, "Bernd", "Anna");
        assertEquals(0, anna.getSelectedCount());
        for (int i = 0; i < 31; i++) {
            partner(anna, i == 0 ? "Bernd" : "Nick" + i);
        }
        // Of 31 partners only the first stays selected, and the close button sits at slot 3; a
        // 32nd partner leaves the count at 31.
        assertEquals(Arrays.asList("Bernd"), onEdt(() -> anna.getSelectedNickList()));
        Container users = get(anna, "userListContainer");
        assertSame(get(anna, "closeButton"), onEdt(() -> users.getComponent(3)));
        partner(anna, "Nick31");
        assertEquals(31, (int) get(anna, "selectedUserCount"));
    }

    @Test
    void removingAPartnerKeepsTheGapInTheTopRow() throws Exception {
        SearchWindow anna = connect("Anna");
        for (int i = 1; i <= 6; i++) {
            partner(anna, "Nick" + i);
        }
        Container users = get(anna, "userListContainer");
        // Six partners fill eight slots, with spacer labels at slots 2 and 3. Removing the partner
        // in slot 7 also turns slot 1 into a spacer, and the count drops to 5.
        assertEquals(Arrays.asList(false, false, true, true, false, false, false, false), spacers(users));
        onEdt(() -> call(anna, "removeUserPanel", users.getComponent(7)));
        assertEquals(Arrays.asList(false, true, true, true, false, false, false, false), spacers(users));
        assertEquals(5, (int) get(anna, "selectedUserCount"));
    }

    @Test
    void draggingAPartnerPastItsNeighbourSwapsThem() throws Exception {
        SearchWindow anna = connect("Anna");
        partner(anna, "Nick1");
        partner(anna, "Nick2");
        Container users = get(anna, "userListContainer");
        assertEquals(Arrays.asList("Nick1", "Nick2"), listed(users));
        Component first = onEdt(() -> ((Container) users.getComponent(0)).getComponent(0));
        // Dragging the first label right by its width plus 20 pixels, with button 1 held, swaps
        // the two.
        mouse(first, MouseEvent.MOUSE_DRAGGED, first.getWidth() + 20, 2, false, InputEvent.BUTTON1_DOWN_MASK);
        assertEquals(Arrays.asList("Nick2", "Nick1"), listed(users));
    }

    @Test
    void withProfilesCheckedANewPartnersProfileOpens() throws Exception {
        SearchWindow anna = connect("Anna");
        SearchWindow bernd = connect("Bernd");
        onEdt(() -> {
            ((JCheckBox) component(anna, "openPP")).setSelected(true);
            return null;
        });
        SearchWindowJobsTest.talk(anna, bernd);
        frame("MiniWhois: Bernd");
    }

    @Test
    void atMostFivePartnersAreSelected() throws Exception {
        SearchWindow anna = connect("Anna");
        for (int i = 1; i <= 7; i++) {
            partner(anna, "Nick" + i);
        }
        Container users = get(anna, "userListContainer");
        for (Component slot : onEdt(() -> users.getComponents())) {
            if (slot instanceof Container) {
                // Ctrl-clicking all seven labels still selects only five.
                click(((Container) slot).getComponent(0), 2, 2, false, InputEvent.CTRL_DOWN_MASK);
            }
        }
        assertEquals(5, anna.getSelectedCount());
    }

    @Test
    void tabCyclesThroughEarlierPartnersAndShiftTabCompletesANick() throws Exception {
        SearchWindow anna = connect("Anna");
        message(anna, "Clara", "Anna");
        message(anna, "Erik", "Dora, Anna");
        JTextField field = component(anna, "message2");
        onEdt(() -> {
            // The caret is placed at the end of the 11-character line.
            field.setText("/p Xaver:hi");
            field.setCaretPosition(11);
            return null;
        });
        // The first Tab replaces the recipients with those of the latest message other than the
        // user, which are the other recipient and the sender. The caret moves to the end, at 16.
        // The second Tab goes back to the earlier sender.
        key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_TAB, 0);
        assertEquals("/p Dora, Erik:hi", onEdt(() -> field.getText()));
        assertEquals(16, (int) onEdt(() -> field.getCaretPosition()));
        key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_TAB, 0);
        assertEquals("/p Clara:hi", onEdt(() -> field.getText()));
        onEdt(() -> {
            field.setText("Hallo Er");
            return null;
        });
        // Shift-Tab completes the partial word "Er" to a known nick.
        key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Hallo Erik", onEdt(() -> field.getText()));
    }

    @Test
    void aRepeatedOrFloodingLineIsRefused() throws Exception {
        SearchWindow anna = connect("Anna");
        JTextField field = component(anna, "message2");
        // Sending the same line twice is refused, and five more lines in a row bring the flood
        // notice.
        enter(field, "/p Bernd:Hallo");
        enter(field, "/p Bernd:Hallo");
        assertTrue(chatTexts(anna).contains("Bitte wiederhole dich nicht."));
        for (int i = 0; i < 5; i++) {
            enter(field, "/p Bernd:Hallo " + i);
        }
        assertTrue(chatTexts(anna).contains("Bitte schreibe nicht so schnell."));
    }

    @Test
    void aMailNoticeOffersTheMailPrefix() throws Exception {
        SearchWindow anna = connect("Anna");
        SearchWindow bernd = connect("Bernd");
        enter(component(bernd, "message2"), "/m Anna:Ruf mich an");
        waitForChat(anna, "Ruf mich an");
        JTextField field = component(anna, "message2");
        // After a mail notice, Tab in the empty field offers the /m prefix addressed to its
        // sender.
        key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_TAB, 0);
        assertEquals("/m Bernd:", onEdt(() -> field.getText()));
    }

    @Test
    void chatLinesShowMarkupCharactersOfTheTextAsTyped() throws Exception {
        SearchWindow anna = connect("Anna");
        SearchWindow bernd = connect("Bernd");
        enter(component(bernd, "message2"), "/p Anna:a_b#c\u00b0d");
        waitForChat(anna, "a_b#c");
        // wordBounds finds the whole line as typed, so its markup characters are shown as plain
        // text.
        wordBounds(component(anna, "chat"), "a_b#c\u00b0d");
    }

    @Test
    void thePercentBarPicksItsPictureAndTextColour() throws Exception {
        SearchWindow anna = connect("Anna");
        // 60 and 59 both pick bar_22, 45 picks bar_30, 5 picks bar_48 with its percent text padded
        // by spaces, and 100 picks bar_1.
        assertEquals("\u00b0>search/bar_22...w_1.my_1.gif<D10\u00b0 60%\u00b0r\u00b0", call(anna, "createPercentBar", 60));
        assertTrue(((String) call(anna, "createPercentBar", 59)).contains("bar_22."));
        assertTrue(((String) call(anna, "createPercentBar", 45)).contains("bar_30."));
        assertEquals("\u00b0>search/bar_48...w_1.my_1.gif<W10\u00b0           5%\u00b0r\u00b0",
                call(anna, "createPercentBar", 5));
        assertTrue(((String) call(anna, "createPercentBar", 100)).contains("bar_1."));
    }

    @Test
    void topTagsRunColumnByColumnAndATagIsAddedOnce() throws Exception {
        SearchWindow anna = connect("Anna");
        Vector<String> tags = new Vector<>();
        for (int i = 0; i < 10; i++) {
            tags.add("tag" + i);
        }
        // With ten tags, tag0 and tag3 share a row and tag1 sits below tag0, so each column fills
        // before the next one starts.
        TopTagsFrame frame = onEdt(() -> new TopTagsFrame(anna, tags));
        TextPanel panel = frame.getTextPanel();
        Rectangle first = wordBounds(panel, "tag0");
        assertEquals(first.y, wordBounds(panel, "tag3").y);
        assertTrue(wordBounds(panel, "tag3").x > first.x);
        assertEquals(first.x, wordBounds(panel, "tag1").x);
        assertTrue(wordBounds(panel, "tag1").y > first.y);
        onEdt(() -> {
            // Pasting tag1 twice adds it once, and pasting tag leaves the field unchanged.
            frame.pasteTextInTextField("tag1");
            frame.pasteTextInTextField("tag1");
            frame.pasteTextInTextField("tag");
            return null;
        });
        assertEquals("tag1", ((JTextField) get(frame, "tagField")).getText());
    }

    @Test
    void theServerEndingTheSessionClosesTheWindowAndStoresTheOptions() throws Exception {
        SearchWindow anna = connect("Anna");
        onEdt(() -> {
            ((JTextField) component(anna, "ageFrom")).setText("22");
            return null;
        });
        // After /quit the window closes and mainFrame turns null, and the stored lower age
        // reappears in the next window.
        enter(component(anna, "message2"), "/quit");
        waitFor("the window closed", () -> anna.mainFrame == null);
        waitFor("the options stored", () -> ((Map<?, ?>) get(server, "storedOptions")).containsKey("anna"));
        SearchWindow again = connect("Anna");
        assertEquals("22", onEdt(() -> ((JTextField) component(again, "ageFrom")).getText()));
    }

    @Test
    void aLostConnectionDisablesTheWindow() throws Exception {
        SearchWindow anna = connect("Anna");
        // Closing the server turns the message field pink and disables doSearch.
        server.close();
        JTextField field = component(anna, "message2");
        waitFor("the pink field", () -> new Color(255, 180, 180).equals(field.getBackground()));
        assertFalse(onEdt(() -> ((Component) component(anna, "doSearch")).isEnabled()));
    }

    /** Hands the component's focus listeners the focus gained or lost. */
    static void focus(Component component, int id) throws Exception {
        // Calls the listeners directly instead of requesting focus, on the event thread.
        onEdt(() -> {
            FocusEvent event = new FocusEvent(component, id);
            for (FocusListener listener : component.getFocusListeners()) {
                if (id == FocusEvent.FOCUS_GAINED) {
                    listener.focusGained(event);
                } else {
                    listener.focusLost(event);
                }
            }
            return null;
        });
    }

    /** The search request with the field set to the text. */
    static Protocol request(SearchWindow window, String field, String text) throws Exception {
        // Sets the field and builds the request from the whole form in one task on the event
        // thread.
        return onEdt(() -> {
            ((JTextField) component(window, field)).setText(text);
            return window.buildSearchRequest();
        });
    }

    /** Lays out the page bar for the page count and the current page; its labels. */
    static List<String> pages(SearchWindow window, Container pager, int count, int page) throws Exception {
        return onEdt(() -> {
            // The prefix passed in becomes the jump name of each page label, as in
            // jumpToPage-S-29.
            call(window, "updatePagination", pager, "jumpToPage-S-", count, page);
            return all(pager, JLabel.class).stream().map(label -> label.getText().trim()).collect(Collectors.toList());
        });
    }

    /**
     * numbers("...", 6, 23, "...") gives "...", 6 through 23 and "...", which is 20 labels; a null
     * after is left out.
     */
    static List<String> numbers(String before, int first, int last, String after) {
        Vector<String> labels = new Vector<>(Collections.singleton(before));
        for (int i = first; i <= last; i++) {
            labels.add(String.valueOf(i));
        }
        if (after != null) {
            labels.add(after);
        }
        return labels;
    }

    static GraphicalButton arrow(Container pager, String text) throws Exception {
        for (GraphicalButton button : all(pager, GraphicalButton.class)) {
            // Matches the button's private text field exactly, spaces included, and a missing
            // button fails with that text as the message.
            if (text.equals(get(button, "text"))) {
                return button;
            }
        }
        throw new AssertionError(text);
    }

    /** The message as the client hands it to the window. */
    static void message(SearchWindow window, String sender, String recipients) throws Exception {
        onEdt(() -> {
            // handleMessage takes the sender, the recipients and the text, and the text names both
            // so each line differs.
            call(window, "handleMessage", sender, recipients, "an " + recipients + " von " + sender);
            return null;
        });
    }

    /** The nick and the window's user write to each other. */
    static void partner(SearchWindow window, String nick) throws Exception {
        // The user's own message lists the nick with a leading space and a trailing comma.
        // Messages in both directions are needed before the nick is listed.
        message(window, window.groupChat.getNick(), " " + nick + ",");
        message(window, nick, window.groupChat.getNick());
    }

    /** The nicks of the user list, in its order. */
    static List<String> listed(Container users) throws Exception {
        Vector<String> nicks = new Vector<>();
        for (Component slot : onEdt(() -> users.getComponents())) {
            if (slot instanceof Container) {
                // A partner slot is a container whose first child is the label carrying the nick,
                // and spacer slots are skipped.
                nicks.add(get(((Container) slot).getComponent(0), "nickname"));
            }
        }
        return nicks;
    }

    static List<Boolean> spacers(Container users) throws Exception {
        // True for each slot that is a TransLabel spacer.
        return onEdt(() -> Arrays.stream(users.getComponents()).map(slot -> slot instanceof TransLabel)
                .collect(Collectors.toList()));
    }
}
