/*
 * Builds and runs a two-part Swing window for one chat channel: a member search with result,
 * settings and friends tabs, and a chat pane that can be maximized or moved into a frame of its
 * own. The forms are generated from compact layout strings, and every named control is kept in two
 * hashtables, so handlers can find a control by its name and a name by its event source. Server
 * messages arrive through treat, which fills a sparse search-result list and the friends list and
 * redraws the current page of twenty. User actions leave as Protocol requests or as chat text
 * through groupChat. Chat lines go into a bounded history, which drives the filter view, Tab-key
 * conversation cycling and the grid of selectable, draggable nick labels for conversation
 * partners.
 */
package unnamed;

import base.GraphicalButton;
import base.GroupChat;
import base.GroupFrame;
import base.KImage;
import base.PrivateFrameParent;
import base.TextPanel;
import base.TransLabel;
import base.module.Protocol;
import base.module.Server;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import search.SearchFrameException;

/**
 * Registers itself as the mouse, focus, key, item and action listener of the controls it builds,
 * so each handler tells sources apart by identity or by the name registered for them in
 * namesByComponent.
 */
public class SearchWindow implements MouseMotionListener, MouseListener, ActionListener, WindowListener, PrivateFrameParent,
        FocusListener, KeyListener, ItemListener, MessageSink, PropertyChangeListener {

    /**
     * Searched for in a source's toString by keyPressed, to recover the action command of a text
     * field that has no registered name.
     */
    private static final String COMMAND_MARKER = ",command=";
    /**
     * Action command of the Close button in a mini-whois frame; actionPerformed compares it with
     * == rather than equals.
     */
    private static final String CLOSE_FRAME_ACTION = "closeframe";
    /**
     * Chat-function prefix of the Hi buttons; the target nick follows it directly.
     */
    private static final String HI_SEND_PREFIX = "/hi send:";
    /**
     * Prefix of the action command of a mini-whois text field and its send button; the rest of the
     * command is the target nick.
     */
    private static final String PRIVATE_MESSAGE_ACTION = "privmessageto";
    /**
     * Used as the event source, not as the command, of the picture panels' actions; when
     * actionPerformed sees this source it sends the action command as chat text.
     */
    private static final String EXECUTE_COMMAND_ACTION = "EXECUTE_COMMAND";
    /**
     * Image used on a result card when the result carries no IMAGE value.
     */
    private static final String NO_PICTURE_FILE = "nopic...my_10.mx_3.quadcut_56.shadow_4.border_3.gif";
    private static final Color PINK_COLOR = new Color(255, 180, 180);
    private static final Color KHAKI_COLOR = new Color(216, 216, 166);
    /**
     * Registered name of the chat input field, which comes from the 'message2:F6' entry of the
     * chat layout.
     */
    private static final String MESSAGE_FIELD_KEY = "message2";
    private static final String MESSAGE_DESCR_KEY = "msgDescr";
    private static final String ATTACH_CHAT_KEY = "attachChat";
    private static final String MAX_CHAT_KEY = "maxChat";
    private static final String SORT_KEY = "sort";
    private static final String DO_SEARCH_KEY = "doSearch";
    private static final String EDIT_SEARCH_KEY = "editSearch";
    private static final String SEARCH_FORM_TAB_KEY = "searchFormTab";
    private static final String PIC1_KEY = "pic1";
    private static final String PIC2_KEY = "pic2";
    public static final String TAGS_KEY = "tags";
    private static final String MINIMIZE_ICON_FILE = "button_chat_minimize.gif";
    private static final String MAXIMIZE_ICON_FILE = "button_chat_maximize.gif";
    private static final String DETACH_ICON_FILE = "button_chat_detach2.gif";
    private static final String REATTACH_ICON_FILE = "button_chat_reattach.gif";
    private static final String CLOSE_ICON_SMALL_FILE = "button_X_50.gif";
    private static final String CLOSE_ICON_LARGE_FILE = "button_X_100.gif";
    private static final Color LIGHT_YELLOW_COLOR = new Color(255, 255, 206);
    private static final String RED_COLOR_CODE = "[192,20,58]";
    /**
     * Minimum and initial size of the main frame; the detached chat frame gets half of this width
     * as its minimum.
     */
    private static final int FRAME_WIDTH = 1024;
    private static final int FRAME_HEIGHT = 755;
    /**
     * Results per page on both tabs, and the minimum count asked for with each new search.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Cap on the nick labels in the user list; once it is reached, refreshUserList puts the close
     * button into the grid, so 31 labels plus the button fill 32 cells.
     */
    private static final int MAX_SELECTED_USERS = 31;
    /**
     * Upper bound on recentMessages; recordMessage drops the oldest entries beyond it.
     */
    private static final int MAX_HISTORY_SIZE = 300;
    /**
     * Tags of this length or longer are dropped by addSearchTags.
     */
    private static final int MAX_TAG_LENGTH = 30;
    /**
     * At most this many comma-separated tokens of the tags field are examined.
     */
    private static final int MAX_SEARCH_TAGS = 20;
    /**
     * Created with new String so it is a separate instance. isNewMessage and handleArrowKeys
     * compare recipient fields against it with ==, so only entries built with this constant match,
     * never another text that merely equals "".
     */
    private static final String EMPTY_STRING = new String("");
    /**
     * Fonts shared by all instances; createWindows reassigns them on every construction, and
     * NickLabel reads BOLD_FONT through getBoldFont.
     */
    private static Font SMALL_FONT;
    private static Font BOLD_FONT;
    private static final Color DARK_BLUE_COLOR = new Color(135, 133, 199);
    private static final Color LIGHT_BLUE_COLOR = new Color(185, 185, 255);
    private static final Color PALE_BLUE_COLOR = new Color(215, 215, 255);
    private static final char FIELD_SEPARATOR = '~';
    private static final String QUESTION_ICON_FILE = "pics/search/icon_questionmark.b.my_2.gif";
    private static final String QUESTION_MARK_HTML = "<span style=\"font-weight:normal\">[?]</span>";
    /**
     * Placeholder shown in an empty tags field; the focus handlers swap it in and out, and
     * getFieldText reads it as empty.
     */
    private static final String TAGS_HINT = "(Begriffe durch Komma getrennt)";
    /**
     * Column boundaries of the general form, indexed by the letter that starts each layout token:
     * a field ends at its boundary and starts where the previous field of the row ended.
     */
    private static final int[] generalFormWidths = {8, 71, 93, 123, 145, 180, 191, 254, 303, 315, 434, 440};
    /**
     * Tokens are separated by '~', and a lone newline token starts a new row. After the column
     * letter comes a fill kind, an optional name, a colon, and then a control kind, an option
     * character and the text, read by addFormField and createFormControl.
     */
    private static final String GENERAL_FORM_LAYOUT = "A :+e~B :+ ~C :+ ~D :+ ~E :+ ~F :+ ~G :+ ~H :+ ~I :+ ~J :+ ~K :+ ~L :+ ~\n~A :+ ~H-:h Grundeinstellungen~\n~A :+ ~B :L Alter:~C ageFrom:F 18~D :Lcbis~E ageTo:F 35~F :+ ~H :L Geschlecht:~J gender:O egal|weibl.|m\u00e4nnl.~\n~A :+k~E :- ~F :+ ~J :- ~\n~A :+ ~K :L Du suchst jemanden zum...~\n~B :+ ~F forTalk:CxReden~I forFriendship:C Freundschaft kn\u00fcpfen~K forFlirt:C Flirten/Kennenlernen~\n~B :+ ~F forMeet:C Rendezvous~I forMarry:C Heiraten~K forCS:C Abenteuer~\n~A :+r~K :- ~\n~A :+ ~B labelTags:L <html>Tags <span style=\"font-weight:normal\">[?]</span>:~J tags:F (Begriffe durch Komma getrennt)~K topTags:Lr<html><font color=blue><u>Beliebteste Tags</u></font></html>~\n~A :+r~K :- ~\n~K :+l";
    private static final int[] advancedFormWidths = {8, 180, 316, 355, 432, 439, 479};
    private static final String ADVANCED_FORM_LAYOUT = "A :+ ~F-:h Erweiterte Einstellungen~\n~A :+e~B :+ ~C :+ ~D :+ ~E :+ ~F :+ ~G :+ ~\n~A :+ ~F showOnlyFoto:C Nur Mitglieder mit Foto anzeigen~\n~A :+f~C :- ~\n~A :+ ~F preferSingles:C Singles bevorzugen~\n~A :+f~C :- ~\n~A :+ ~B labelNear:l <html>Mitglieder in meiner N\u00e4he <span style=\"font-weight:normal\">[?]</span>:~C nearMembers:O anzeigen|bevorzugt anzeigen|nicht anzeigen~F needPLZ:Lr<html><font color=red><u>Bitte PLZ angeben.</u></font></html>~\n~A :+f~C :- ~\n~A :+ ~B labelNew:l <html>Neue Mitglieder <span style=\"font-weight:normal\">[?]</span>:~C newMembers:O anzeigen|bevorzugt anzeigen|nicht anzeigen~\n~A :+f~C :- ~\n~A :+ ~B :l Sexuelle Ausrichtung:~C wantedSex:O hetero|$HOMO|bi~D :+ ~\n~A :+f~C :- ~\n~B :+t~\n";
    private static final int[] findMeFormWidths = {8, 100, 235, 319, 340, 417, 424};
    private static final String FIND_ME_FORM_LAYOUT = "A :+ ~D-:h Andere finden mich...~\n~A :+e~B :+ ~C :+ ~D :+ ~E :+ ~\n~A :+ ~D foundIfStammi:C <html>wenn der Suchende schon l\u00e4nger bei Plauderplatz ist <span style=\"font-weight:normal\">[?]</span>~\n~A :+f~D :- ~\n~A :+ ~D foundIfCrossMatch:C <html>wenn der Suchende auf meine Suchkriterien passt <span style=\"font-weight:normal\">[?]</span>~\n~A :+f~D :- ~\n~A :+ ~D foundIfSearching:C <html>nur wenn ich selbst die Suche benutze <span style=\"font-weight:normal\">[?]</span>~\n~A :+f~D :- ~\n~A :+ ~D foundNever:C niemals~\n~A :+f~D :- ~\n~A :+ ~D foundOften:C h\u00e4ufig~E :+ ~\n~A :+f~D :- ~\n~D :+t~\n~B :+ ~C doSearch:B SUCHEN~\n";
    private static final int[] chatFormWidths = {6, 19, 95, 295, 357, 361, 401, 419, 424};
    private static final String CHAT_FORM_LAYOUT = "G-:H  Chat~H maxChat:I button_chat_maximize.gif~I attachChat:I button_chat_detach2.gif~\n~A :+ ~H+chat:T ~\n~A :+e~B :+ ~C :+ ~D :+ ~E :+ ~F :+ ~G :+ ~H :+ ~I :+ ~\n~A :+z~H-:*T~\n~A :+z~D msgDescr:L ~E pic1:P ~F :+ ~H pic2:P ~\n~H :+f~\n~A :+ ~C filterMode:C Filtermodus~D-openPP:C Profile \u00f6ffnen~E help:b Hilfe~F :+ ~H admincall:b Notruf~\n~H :+f~\n~A :+ ~H-message2:F6~\n~H :+f~\n";
    private static final String TOOLTIP_HEADER_START = "<html><font face='Arial' style='font-size:9px'><b>";
    private static final String TOOLTIP_HEADER_END = "</b></font><hr><font face='Arial' style='font-size:9px'>";
    private static final String TOOLTIP_FOOTER = "</font></font></html>";
    /**
     * Entries are separated by '~'; each holds a component name, ':', a title, '|' and the body,
     * and applyTooltips wraps the title and the body in the HTML parts above.
     */
    private static final String TOOLTIP_TEXTS = "labelTags:Tags|Trage deine Suchbegriffe (Interessen, Gruppen, Orte) mit Komma getrennt ein. Beispiel:<br>\"soul, handtaschen, schmuck\".~labelNear:Mitglieder in meiner N\u00e4he|W\u00e4hle aus, wie h\u00e4ufig du Leute aus deiner<br>n\u00e4heren Umgebung finden m\u00f6chtest.~labelNew:Neue Mitglieder|W\u00e4hle aus, wie h\u00e4ufig du neu registrierte<br>Mitglieder (bis 500 Onlineminuten) finden m\u00f6chtest.~foundIfStammi:Lange dabei|W\u00e4hle diesen Punkt aus, wenn dich nur<br>Mitgliedern finden sollen, die bei Plauderplatz<br>schon l\u00e4nger (ab 5000 Onlineminuten)<br>dabei sind.~foundIfCrossMatch:Cross Match| W\u00e4hlst du diesen Punkt, findet dich jemand<br>\u00fcber die Suche nur dann, wenn auch<br>deine Suchkriterien auf sein Profil passen.~foundIfSearching:In der Suche|Mache hier ein H\u00e4kchen und du kannst nur<br>dann gefunden werden, wenn du dich<br>gerade hier, im Channel \"SUCHE\" aufh\u00e4ltst.~";
    /**
     * The two leading digits give the font size of the tab labels; each following line holds a
     * registered name and its visible label, in the same order as the cards built by
     * createResultsTabs.
     */
    private static final String TAB_NAMES = "12 searchTab:Suchergebnisse\nsearchFormTab:Anpassen\nfriendsTab:Freunde";
    private static final String TITLE_TEXT = "Suche nach Online-Mitgliedern";
    private static final String BACKGROUND_IMAGE_FILE = "background_001.jpg";
    private static final Color[] LIGHT_GRADIENT_COLORS = {new Color(157, 154, 249), new Color(223, 222, 253)};
    private static final Color[] DARK_GRADIENT_COLORS = {new Color(180, 178, 250), new Color(230, 229, 254)};
    /**
     * Names of the page links. The two specific prefixes are both thirteen characters long, so
     * jumpToPage can cut either one by the length of one of them.
     */
    private static final String JUMP_TO_PAGE_PREFIX = "jumpToPage-";
    private static final String JUMP_TO_FRIEND_PAGE_PREFIX = "jumpToPage-F-";
    private static final String JUMP_TO_SEARCH_PAGE_PREFIX = "jumpToPage-S-";
    /**
     * Minimum gap between two searches; runSearch ignores requests that come sooner.
     */
    private static final int SEARCH_COOLDOWN_MS = 3000;
    /**
     * Created in the constructor. The whois panel around the chat text is added to its targets,
     * and toggleDetached schedules it after moving the chat.
     */
    public final RefreshTimer refreshTimer;
    public GroupChat groupChat;
    /**
     * Chat history as String[3] entries of sender, recipients and text, oldest first.
     */
    private Vector recentMessages = new Vector();
    public JFrame mainFrame;
    public InstantWhoisTargetPanel whoisTarget;
    private JFrame chatFrame;
    private GradientPanel detachedChatPanel;
    private GradientPanel centerPanel;
    private GradientPanel mainContentPanel;
    private Component searchComponent;
    private Object searchConstraints;
    private Component chatComponent;
    private Object chatConstraints;
    private ShadowBorder roundBorder;
    /**
     * Identity keys under which groupChat keeps separate input histories for the private-message
     * fields and the chat input.
     */
    private Object privateMessageKey = new Object();
    private Object messageKey = new Object();
    /**
     * Index into recentMessages of the entry last chosen by Tab cycling, or -1 for none;
     * recordMessage shifts it as old entries fall off.
     */
    private int historyIndex = -1;
    private Component closeButton;
    private GradientPanel searchPager;
    private GradientPanel friendPager;
    private Container searchResultsContainer;
    private Container friendResultsContainer;
    private Container userListContainer;
    private TextPanel noResultsPanel;
    private Vector friendProtocols = new Vector();
    private Vector searchProtocols = new Vector();
    /**
     * Number of nick labels in userListContainer; it decides where a new label is inserted and how
     * much padding the first grid row gets.
     */
    private int selectedUserCount;
    /**
     * componentsByName keeps the last object registered under a name, while namesByComponent can
     * map several components to one name, as with the two do-search buttons that share
     * DO_SEARCH_KEY.
     */
    private Hashtable componentsByName;
    private Hashtable namesByComponent;
    /**
     * Maps each tab header to the shared vector of all headers of its bar, which holds the card
     * container as its last element.
     */
    private Hashtable tabGroups;
    /**
     * Sparse list of search-result protocols indexed by absolute result position; positions not
     * yet loaded hold null.
     */
    private Vector searchResults;
    private int searchResultTotal;
    private int searchResultPage;
    private Vector friendResults = new Vector();
    private int friendResultTotal;
    private int friendResultPage;
    /**
     * True while the friends tab is the chosen tab; redraws and page jumps act on the list it
     * selects.
     */
    private boolean showingFriends;
    /**
     * Set once the friends list has been asked for, so UPDATE_FRIENDS is sent only on the first
     * visit to the friends tab.
     */
    private boolean friendsRequested;
    /**
     * Scratch state of createFormFromLayout: the reused constraints, and the current row and
     * column in grid cells.
     */
    private GridBagConstraints gridConstraints = new GridBagConstraints();
    private int gridRow = 0;
    private int gridColumn = 0;
    /**
     * Columns of the user-list grid: 4 normally, 8 while the chat is maximized or detached.
     */
    private int columnCount = 4;
    private boolean chatMaximized;
    private boolean chatDetached;
    /**
     * Set when filter mode is switched off, so the next refreshChatText reprints the full history
     * once.
     */
    private boolean filterChanged;
    private final String channelName;
    private final boolean homosexualMode;
    private final boolean showAdvancedSearch;
    private final boolean hasPostcode;
    /**
     * Time of the last accepted search, checked against SEARCH_COOLDOWN_MS.
     */
    private long lastSearchTime;
    private FloodGuard floodGuard;
    /**
     * Time of the last recorded chat entry, or -1 before any; isNewMessage passes it to
     * FloodGuard.hasElapsed.
     */
    private long lastMessageTime = -1;
    /**
     * Per-channel buffers passed to GroupChat.addLastNick and GroupChat.getLastNick; the slot at
     * index 2 is null.
     */
    private Vector[] lastNickTimes = {new Vector(), new Vector(), null, new Vector()};
    private Vector[] lastNicks = {new Vector(), new Vector(), null, new Vector()};
    private InstantWhoisTargetPanel whoisPanel;

    /**
     * Order matters here: the lookup tables must exist before createWindows registers controls in
     * them, and setupComponents and the focus registration look controls up by name afterwards.
     * The last flag is not read.
     */
    public SearchWindow(GroupChat groupChat, String channelName, boolean homosexualMode, boolean showAdvancedSearch,
            boolean hasPostcode, boolean flag) {
        this.homosexualMode = homosexualMode;
        this.showAdvancedSearch = showAdvancedSearch;
        this.hasPostcode = hasPostcode;
        // If the system look and feel cannot be set, the error is ignored and the default look
        // stays.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
        }
        // Tooltips appear after 50 ms and stay for 20 seconds, long enough to read the multi-line
        // help texts.
        ToolTipManager.sharedInstance().setInitialDelay(50);
        ToolTipManager.sharedInstance().setDismissDelay(20000);
        this.groupChat = groupChat;
        this.channelName = channelName;
        componentsByName = new Hashtable();
        namesByComponent = new Hashtable();
        searchResults = new Vector();
        tabGroups = new Hashtable();
        refreshTimer = new RefreshTimer(groupChat, null, null);
        createWindows();
        setupComponents();
        groupChat.registerForFocus(findComponent(MESSAGE_FIELD_KEY));
        floodGuard = new FloodGuard(groupChat);
        // Listens for the global CLOSE_ALL_WINDOWS event; disposeWindows removes the listener
        // again.
        GroupChat.propertySupport.addPropertyChangeListener("CLOSE_ALL_WINDOWS", this);
    }

    /**
     * Builds both frames and lays the search pane and the chat pane side by side in the main one.
     * The chat frame starts hidden, holding an empty gradient panel that receives the chat pane
     * when the chat is detached. createChatPanel must run before createSearchForm, because
     * createFormSection reads the roundBorder that createChatPanel sets.
     */
    public void createWindows() {
        try {
            SMALL_FONT = UiHelper.createFont(false, false, 12);
            BOLD_FONT = UiHelper.createFont(true, false, 12);
            JFrame frame = new TitledFrame("Channel: " + channelName + ",  Nickname: " + groupChat.getNick());
            // The main window is disposed on close. windowClosing then tears down both frames.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(this);
            frame.setBackground(LIGHT_BLUE_COLOR);
            mainFrame = frame;
            chatFrame = new TitledFrame("Channel: " + channelName + "-Chat, Nickname: " + groupChat.getNick());
            // Closing the detached chat window only hides it, and windowClosing reattaches the chat
            // instead of destroying it.
            chatFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            chatFrame.addWindowListener(this);
            detachedChatPanel = (new GradientPanel()).setGradientColors(LIGHT_GRADIENT_COLORS);
            chatFrame.add(detachedChatPanel);
            GradientPanel contentPanel = (new GradientPanel(new GridBagLayout()))
                    .setGradientColors(LIGHT_GRADIENT_COLORS);
            Container chatPane = createChatPanel();
            Container searchPane = createSearchForm();
            GraphicalButton closeIcon = GraphicalButton.getButton("x");
            closeIcon.setTrend(GraphicalButton.LIGHTRED_TREND, GraphicalButton.DARKRED_TREND,
                    GraphicalButton.LIGHTRED_TREND);
            closeIcon.addMouseListener(this);
            closeButton = closeIcon;
            // The search pane gets weight 1 and the chat pane 10000, so nearly all extra width
            // goes to the chat. Clones of both constraints are kept, so toggleMaximized and
            // toggleDetached can put the panes back where they were.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridwidth = 1;
            constraints.gridx = 1;
            contentPanel.add(searchPane, constraints);
            searchComponent = searchPane;
            searchConstraints = constraints.clone();
            constraints.gridx++;
            constraints.weightx = 10000.0;
            contentPanel.add(chatPane, constraints);
            chatComponent = chatPane;
            chatConstraints = constraints.clone();
            mainContentPanel = contentPanel;
            centerPanel = new GradientPanel();
            centerPanel.add("Center", contentPanel);
            // Runs after both forms exist, because it looks up the labelled components by name.
            applyTooltips(TOOLTIP_TEXTS);
            mainFrame.add(centerPanel);
            frame.setMinimumSize(new Dimension(FRAME_WIDTH, FRAME_HEIGHT));
            mainFrame.setSize(FRAME_WIDTH, FRAME_HEIGHT);
            mainFrame.setVisible(true);
            // The frame's original content pane is nested inside a new whois panel, which becomes
            // the content pane and so wraps everything shown in the frame.
            Container oldContentPane = mainFrame.getContentPane();
            whoisTarget = new InstantWhoisTargetPanel(this);
            mainFrame.setContentPane(whoisTarget);
            mainFrame.getContentPane().add(oldContentPane);
            chatFrame.setMinimumSize(new Dimension(FRAME_WIDTH / 2, FRAME_HEIGHT));
            chatFrame.setSize(FRAME_WIDTH, FRAME_HEIGHT);
            chatFrame.setVisible(false);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Runs after createWindows, because every call here looks up a control by name. The needPLZ
     * link is shown only when hasPostcode is false, three reason checkboxes are hidden unless
     * advanced search is on, and the filterMode box is hidden in every case.
     */
    private final void setupComponents() {
        disableFocusTraversal();
        findComponent("topTags").setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        Component needPLZ = findComponent("needPLZ");
        needPLZ.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        needPLZ.setVisible(!hasPostcode);
        if (!showAdvancedSearch) {
            findComponent("forMarry").setVisible(false);
            findComponent("forMeet").setVisible(false);
            findComponent("forCS").setVisible(false);
        }
        noResultsPanel.setVisible(false);
        findComponent("filterMode").setVisible(false);
    }

    /**
     * Each entry has the form 'name:title|body'; the title goes in bold above a rule and the body
     * below it. Every occurrence of SUCHE is first replaced with the channel name, through a
     * regular-expression replace.
     */
    private final void applyTooltips(String tooltips) {
        try {
            String replaced = tooltips.replaceAll("SUCHE", channelName);
            StringTokenizer tokenizer = new StringTokenizer(replaced, "~");
            while (tokenizer.hasMoreTokens()) {
                String entry = tokenizer.nextToken();
                int colon = entry.indexOf(':');
                int bar = entry.indexOf('|', colon);
                ((JComponent) findComponent(entry.substring(0, colon)))
                        .setToolTipText(TOOLTIP_HEADER_START + entry.substring(colon + 1, bar) + TOOLTIP_HEADER_END
                        + entry.substring(bar + 1) + TOOLTIP_FOOTER);
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Returns whatever was registered under the name, or null. For 'switch-' names the stored
     * value is an Object[], so callers read componentsByName directly for those.
     */
    private final Component findComponent(String name) {
        try {
            return (Component) componentsByName.get(name);
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * With focus traversal keys turned off, Tab reaches keyPressed as an ordinary key event, which
     * handleArrowKeys uses for conversation cycling and nick completion.
     */
    private final void disableFocusTraversal() {
        try {
            ((JTextField) findComponent(MESSAGE_FIELD_KEY)).setFocusTraversalKeysEnabled(false);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * The special-word entry is recorded after the message it came from. Its null text keeps it
     * from ever being printed. The send target is checked even for repeated messages.
     */
    private final void handleMessage(String nick, String recipients, String text) {
        String message[] = {nick, recipients, text};
        if (recordMessage(message)) {
            String specialWord = TextPanel.getSpecialWord(text, GroupChat.markingCharSlashM);
            if (specialWord != null) {
                recordMessage(new String[]{specialWord, EMPTY_STRING, null});
            }
            printMessage(message);
        }
        handleSendTarget(nick, recipients);
    }

    /**
     * Entries with null text, which are the special-word entries, are never shown.
     */
    private final boolean shouldShowMessage(String message[]) {
        if (message[2] == null) {
            return false;
        }
        // Outside filter mode every entry that has text is shown.
        if (!isFilterMode()) {
            return true;
        }
        String nick = message[0];
        Vector nicks = getSelectedNickList();
        // With no nick selected the filter lets everything through; otherwise a message from a
        // selected nick passes.
        if (nicks.size() == 0 || nicks.contains(nick)) {
            return true;
        }
        // A message also passes when a selected nick appears anywhere in its recipient text. This
        // is a substring test, so a selected 'ab' also matches the recipients 'xaby'.
        String recipients = message[1];
        for (int i = 0; i < nicks.size(); i++) {
            if (recipients.indexOf((String) nicks.elementAt(i)) >= 0) {
                return true;
            }
        }

        return false;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * Read from the filterMode checkbox, which setupComponents hides.
     */
    private final boolean isFilterMode() {
        try {
            return ((JCheckBox) findComponent("filterMode")).isSelected();
        } catch (SearchFrameException e) {
            return false;
        }
    }

    private final boolean isOpenPrivatePanel() {
        try {
            return ((JCheckBox) findComponent("openPP")).isSelected();
        } catch (SearchFrameException e) {
            return false;
        }
    }

    /**
     * The sender's hash code becomes the highlight ID of the printed line, matching the IDs that
     * refreshChatText and handleArrowKeys put in the highlight table. The last argument tells
     * whether the sender is the own nick, ignoring case.
     */
    private final void printMessage(String[] message) {
        if (shouldShowMessage(message)) {
            getChatPanel().setCurrentHighlightID(message[0].hashCode());
            getChatPanel().print(groupChat.generateTextPanelString(message[0], message[1], message[2], false, "°RR°", null,
                    true, message[0].equalsIgnoreCase(groupChat.getNick())));
        }
    }

    /**
     * Appends the entry only when isNewMessage accepts it, and stamps lastMessageTime. Trimming
     * beyond 300 entries shifts historyIndex down along with the list, so it keeps pointing at the
     * same entry, and clamps it at -1 once that entry is gone.
     */
    private final boolean recordMessage(String[] message) {
        if (isNewMessage(message)) {
            recentMessages.addElement(message);
            lastMessageTime = System.currentTimeMillis();
            while (recentMessages.size() > MAX_HISTORY_SIZE) {
                recentMessages.remove(0);
                historyIndex--;
                if (historyIndex < 0) {
                    historyIndex = -1;
                }
            }
            // A new entry from anyone other than the own nick or a butler restarts Tab cycling
            // from the newest entry.
            if (!isSelfOrButler(message[0])) {
                historyIndex = -1;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * When FloodGuard.hasElapsed accepts lastMessageTime, the entry is accepted outright.
     * Otherwise it is compared only with the newest entry that is not a special-word record, and
     * rejected if all three fields equal that entry's. An empty history accepts.
     */
    private final boolean isNewMessage(String[] message) {
        try {
            if (FloodGuard.hasElapsed(lastMessageTime)) {
                return true;
            }
            for (int i = recentMessages.size() - 1; i >= 0; i--) {
                String previous[] = (String[]) recentMessages.get(i);
                // Identity comparison skips the entries that handleMessage adds with EMPTY_STRING
                // as their recipients.
                if (previous[1] != EMPTY_STRING) {
                    return differsFrom(message, previous);
                }
            }

            return true;
        } catch (SearchFrameException e) {
            return false;
        }
    }

    /**
     * Compares field by field with equals, so the new message's fields must be non-null; returns
     * true at the first difference.
     */
    private final boolean differsFrom(String[] message, String[] previous) {
        for (int i = 0; i < message.length; i++) {
            if (!message[i].equals(previous[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * counts[0] counts the entries sent by nick, and counts[1] the entries sent by otherNick whose
     * recipients contain nick. For the history A to me and me to A, with nick A and otherNick me,
     * the result is {1, 1}.
     */
    private final int[] countMatches(String nick, String otherNick) {
        int counts[] = new int[2];
        for (int i = 0; i < recentMessages.size(); i++) {
            String message[] = (String[]) recentMessages.elementAt(i);
            if (message[0].equalsIgnoreCase(nick)) {
                counts[0]++;
            } else if (message[0].equalsIgnoreCase(otherNick) && message[1].indexOf(nick) >= 0) {
                counts[1]++;
            }
        }

        return counts;
    }

    /**
     * True unless nick has written at least once and the own nick has written to nick at least
     * once; mouseEntered on the close button uses it to decide which labels get close icons.
     */
    private final boolean isNotYetAnnounced(String nick) {
        int counts[] = countMatches(nick, groupChat.getNick());
        return counts[0] == 0 || counts[1] == 0;
    }

    /**
     * The chat TextPanel is registered under 'chat' by the 'T' entry of the chat layout.
     */
    private final TextPanel getChatPanel() {
        try {
            return (TextPanel) findComponent("chat");
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Builds the chat layout without the FlowLayout wrapper, so it stretches, and nests it in
     * gradient and shadow borders. roundBorder is kept because createFormSection later adds the
     * filler of the tab bar to it.
     */
    private final Container createChatPanel() {
        try {
            Container chatForm = createFormFromLayout(CHAT_FORM_LAYOUT, chatFormWidths, true);
            GradientPanel inner = (new GradientPanel()).setGradientColors(DARK_GRADIENT_COLORS);
            inner.add("Center", chatForm);
            GradientPanel padded = new GradientPanel();
            padded.add("Center", inner);
            padded.setBorder(roundBorder = new ShadowBorder(5, 4, 8, 5));
            GradientPanel outer = new GradientPanel();
            outer.add("Center", padded);
            outer.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 6));
            return outer;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Image paths are relative to pics/search/.
     */
    private final KImage loadImage(String file) {
        try {
            return groupChat.getImage("pics/search/" + file);
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Stacks a title, the tab bar and the card container in a GridBagLayout 100 cells wide, with
     * spacer rows between them. Inside the settings card the three forms fill a one-column grid,
     * and the no-results panel sits to the right of the find-me form.
     */
    private final Container createSearchForm() {
        try {
            Container searchForm = new Container();
            TransLabel titleLabel = new TransLabel(TITLE_TEXT);
            titleLabel.setFont(UiHelper.createFont(true, false, 18));
            titleLabel.setBackground(PALE_BLUE_COLOR);
            titleLabel.setFadeout(256, 172);
            Container generalForm = createFormFromLayout(GENERAL_FORM_LAYOUT, generalFormWidths, false);
            Container advancedForm = createFormFromLayout(ADVANCED_FORM_LAYOUT, advancedFormWidths, false);
            Container findMeForm = createFormFromLayout(FIND_ME_FORM_LAYOUT, findMeFormWidths, false);
            // Kept in noResultsPanel: treat shows it when a fresh search returns nothing, and
            // runSearch hides it again.
            TextPanel emptyPanel = new TextPanel(groupChat, 50, 500, true, true, false);
            emptyPanel.setInstantWhoisTarget(whoisTarget);
            emptyPanel.setBackgroundColor(UiHelper.parseHexColor("ffffff"));
            emptyPanel.setBackgroundImage("fc827d.gif-", null, 9);
            emptyPanel.forceSize(200, 180);
            emptyPanel.setBorders(true, true, true, true);
            emptyPanel.print("°3>JUSTIFY<° #°W18°_Keine Ergebnisse_°-12K° #Mit den aktuellen Suchein-°K°stellungen"
                    + " konnten _derzeit keine_ passenden Ergebnisse gefunden werden.# #\u00c4ndere deine Suchparameter"
                    + " oder versuche es sp\u00e4ter noch einmal.", true, false);
            noResultsPanel = emptyPanel;
            Container emptyHint = createBorderPanel(null, null, null, emptyPanel, null);
            Container formColumn = new Container();
            formColumn.setLayout(new GridLayout(0, 1));
            formColumn.add(generalForm);
            formColumn.add(advancedForm);
            formColumn.add(createBorderPanel(null, null, findMeForm, null, emptyHint));
            Container tabs = createResultsTabs(formColumn);
            // The tab bar is built after the cards, so the card container can be appended to the
            // tab group that selectTab switches.
            Container tabNames = createFormSection(TAB_NAMES, tabs);
            GridBagConstraints constraints = new GridBagConstraints();
            searchForm.setLayout(new GridBagLayout());
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 0;
            constraints.gridy = 0;
            // A gridwidth of 100 lets full-width rows span the one-cell spacer and the 99-cell
            // title of the second row.
            constraints.gridwidth = 100;
            searchForm.add(TransLabel.spacer(1, 8), constraints);
            constraints.gridy++;
            constraints.gridwidth = 1;
            searchForm.add(TransLabel.spacer(6, 1), constraints);
            constraints.gridwidth = 99;
            constraints.gridx++;
            searchForm.add(titleLabel, constraints);
            constraints.gridx = 0;
            constraints.gridwidth = 100;
            constraints.gridy++;
            searchForm.add(TransLabel.spacer(1, 8), constraints);
            constraints.gridy++;
            searchForm.add(tabNames, constraints);
            constraints.gridy++;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridx = 0;
            constraints.gridwidth = 100;
            searchForm.add(tabs, constraints);
            constraints.gridx = 0;
            constraints.gridwidth = 100;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridy++;
            searchForm.add(TransLabel.spacer(1, 8), constraints);
            constraints.gridy++;
            return searchForm;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Re-registers the page links under the key prefix and rebuilds the bar. The previous and next
     * buttons get names only when that page exists, so a click on an unnamed one does nothing in
     * handleClick. At most getPageGroupSize pages are listed around the current one: with 50 pages
     * and page 48 the size is 17, the window runs from 40 to 57, and it is shifted back to indexes
     * 33 to 49.
     */
    private final void updatePagination(Container container, String key, int pageCount, int currentPage) {
        removeComponentsWithPrefix(key);
        GraphicalButton prevButton = GraphicalButton.getButton(" \u25C4 ");
        GraphicalButton nextButton = GraphicalButton.getButton(" \u25BA ");
        if (currentPage > 0) {
            registerJumpButton(key, currentPage - 1, prevButton);
        }
        if (currentPage < pageCount - 1) {
            registerJumpButton(key, currentPage + 1, nextButton);
        }
        addListeners(prevButton);
        addListeners(nextButton);
        int firstPage;
        int lastPage;
        // With fewer pages than the group size, all of them are listed. On the initial call
        // pageCount is 0 and currentPage is -1, so no bar is drawn.
        if (pageCount < getPageGroupSize(currentPage)) {
            firstPage = 0;
            lastPage = pageCount;
        } else {
            firstPage = currentPage - getPageGroupSize(currentPage) / 2;
            if (firstPage < 0) {
                firstPage = 0;
            }
            lastPage = firstPage + getPageGroupSize(currentPage);
            if (lastPage > pageCount) {
                firstPage -= lastPage - pageCount;
                lastPage = pageCount;
            }
        }
        // With zero pages the container is left empty.
        container.removeAll();
        if (lastPage > firstPage) {
            Container pageBar = new Container();
            pageBar.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));
            if (firstPage > 0) {
                pageBar.add(new JLabel("..."));
            }
            for (int page = firstPage; page < lastPage; page++) {
                // Page numbers below 10 get a leading space, so one- and two-digit numbers take
                // similar widths. The current page is gray and gets no name, so a click on it does
                // nothing.
                JLabel pageLabel = new JLabel((page + 1 < 10 ? " " : "") + (page + 1));
                pageLabel.setFont(BOLD_FONT);
                pageLabel.setForeground(page == currentPage ? Color.gray : Color.blue);
                pageLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addListeners(pageLabel);
                if (page != currentPage) {
                    registerJumpButton(key, page, pageLabel);
                }
                pageBar.add(pageLabel);
            }
            if (lastPage < pageCount) {
                pageBar.add(new JLabel("..."));
            }
            container.setLayout(new BorderLayout());
            container.add("Center", createPaddedPanel(createBorderPanel(pageBar, null, prevButton, null, nextButton),
                    0, 4, 0, 4));
        }
    }

    /**
     * Removes from both tables every component whose name starts with the prefix, so stale page
     * links stop resolving to page numbers.
     */
    private final void removeComponentsWithPrefix(String prefix) {
        Enumeration keys = namesByComponent.keys();
        while (keys.hasMoreElements()) {
            Object component = keys.nextElement();
            String name = namesByComponent.get(component).toString();
            if (name.startsWith(prefix)) {
                componentsByName.remove(name);
                namesByComponent.remove(component);
            }
        }
    }

    /**
     * Names a page link as the key plus the page index, for example 'jumpToPage-S-3', which
     * jumpToPage parses back.
     */
    private final void registerJumpButton(String key, int page, Component component) {
        try {
            registerComponent(key + page, component);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Both pagers start empty. The card names '1' to '3' are only labels: selectTab reaches a card
     * by stepping with first and next, so the order of the adds must match the tab order in
     * TAB_NAMES.
     */
    private final Container createResultsTabs(Container formColumn) {
        try {
            searchPager = new GradientPanel();
            friendPager = new GradientPanel();
            updatePageBar(searchPager, JUMP_TO_SEARCH_PAGE_PREFIX, -1, -1);
            updatePageBar(friendPager, JUMP_TO_FRIEND_PAGE_PREFIX, -1, -1);
            Container sortBar = createSortBar();
            searchResultsContainer = new Container();
            searchResultsContainer.setLayout(new GridLayout(0, 4, 0, 0));
            resetSearchResults();
            friendResultsContainer = new Container();
            friendResultsContainer.setLayout(new GridLayout(0, 4, 0, 0));
            Container cards = new Container();
            cards.setLayout(new CardLayout());
            Container searchCard = createBorderPanel(wrapWithMargin(searchResultsContainer), sortBar, null, searchPager,
                    null);
            Container friendCard = createBorderPanel(wrapWithMargin(friendResultsContainer), null, null, friendPager,
                    null);
            cards.add("1", searchCard);
            cards.add("2", wrapWithMargin(formColumn));
            cards.add("3", friendCard);
            return cards;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * The Choice index becomes SEARCH_SORT_MODE in runSearch, and changing it starts a new search
     * through itemStateChanged. Both buttons are handled on mouse release in handleClick.
     */
    private final Container createSortBar() {
        try {
            Choice sortChoice = new Choice();
            sortChoice.addItemListener(this);
            sortChoice.addItem("Übereinstimmung");
            sortChoice.addItem("Entfernung");
            sortChoice.addItem("Alter");
            sortChoice.addItem("Singles");
            registerComponent(SORT_KEY, sortChoice);
            TransLabel sortLabel = new TransLabel("Sortieren: ");
            GraphicalButton refreshButton = GraphicalButton.getButton("Aktualisieren");
            GraphicalButton editButton = GraphicalButton.getButton("Anpassen");
            registerComponent(DO_SEARCH_KEY, refreshButton);
            registerComponent(EDIT_SEARCH_KEY, editButton);
            addListeners(refreshButton);
            addListeners(editButton);
            return createPaddedPanel(createBorderPanel(createPaddedPanel(createBorderPanel(null, null, sortChoice, null,
                    refreshButton), 0, 0, 0, 8), null, sortLabel, null, editButton), 8, 5, 3, 5);
        } catch (SearchFrameException e) {
            return null;
        }
    }

    private final Component createEmptyHint() {
        try {
            Container hint = new Container();
            hint.setLayout(new BorderLayout());
            hint.add("Center", new JLabel("<html><b> &nbsp; Bitte Suchparameter ausfüllen und auf den \"Suchen\"-Button drücken."));
            return hint;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * The grid sits at the bottom of a BorderLayout under a flexible spacer, so it keeps its
     * preferred height at the foot of the chat form.
     */
    private final Container createUserListPanel() {
        try {
            userListContainer = new Container();
            userListContainer.setLayout(new GridLayout(0, columnCount, 0, 0));
            Container center = new Container();
            center.setLayout(new BorderLayout());
            center.add("Center", TransLabel.spacer(1, 1));
            center.add("South", userListContainer);
            Container panel = new Container();
            panel.setLayout(new BorderLayout());
            panel.add("East", TransLabel.spacer(1, 56));
            panel.add("Center", center);
            return panel;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Changes the column count of the grid in place and redraws the padding of the first row for
     * the new width.
     */
    private final void setColumnCount(int columns) {
        try {
            columnCount = columns;
            ((GridLayout) userListContainer.getLayout()).setColumns(columns);
            refreshUserList();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Pads the search grid to four cells 141 wide, so an empty page keeps its shape.
     */
    private final void resetSearchResults() {
        try {
            fillWithSpacers(searchResultsContainer, 4, 141);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Adds spacers only until the container holds count children; a container that is already that
     * full is left alone.
     */
    private final void fillWithSpacers(Container container, int count, int width) {
        try {
            while (container.getComponentCount() < count) {
                container.add(TransLabel.spacer(width, 1));
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Puts the content at the top left of two nested BorderLayouts, so it keeps its preferred size
     * instead of stretching.
     */
    private final Component wrapWithMargin(Container container) {
        try {
            GradientPanel outer = new GradientPanel();
            GradientPanel inner = new GradientPanel();
            outer.add("West", inner);
            inner.add("North", container);
            inner.add("Center", TransLabel.spacer(1, 1));
            outer.setBorder(BorderFactory.createEmptyBorder(8, 2, 4, 3));
            return outer;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    private final GradientPanel createPaddedPanel(Component component, int top, int left, int bottom, int right) {
        try {
            GradientPanel panel = new GradientPanel();
            panel.add("Center", component);
            panel.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
            return panel;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Null slots are left empty. Note the argument order: center, north, west, south, east.
     */
    public static Container createBorderPanel(Component center, Component north, Component west, Component south,
            Component east) {
        try {
            Container container = new Container();
            container.setLayout(new BorderLayout());
            if (center != null) {
                container.add("Center", center);
            }
            if (north != null) {
                container.add("North", north);
            }
            if (east != null) {
                container.add("East", east);
            }
            if (south != null) {
                container.add("South", south);
            }
            if (west != null) {
                container.add("West", west);
            }
            return container;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Builds a tab bar from a string in the TAB_NAMES format. All headers share one vector in
     * tabGroups, and extra, the card container, is appended last so selectTab can switch it. The
     * first header starts out highlighted.
     */
    private final Container createFormSection(String layout, Container extra) {
        Vector controls = new Vector();
        Container row = new Container();
        row.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel leftPad = new JLabel("  ");
        leftPad.setBorder(ShadowBorder.createSimple());
        // The first two characters give the font size, for example 12, and the body starts after
        // the separating space at index 2.
        int columns = Integer.parseInt(layout.substring(0, 2));
        String body = layout.substring(3);
        boolean first = true;
        StringTokenizer tokenizer = new StringTokenizer(body, "\n");
        while (tokenizer.hasMoreTokens()) {
            String spec = tokenizer.nextToken();
            String key = null;
            int colon = spec.indexOf(":");
            if (colon >= 0) {
                key = spec.substring(0, colon);
                spec = spec.substring(colon + 1);
            }
            GradientPanel control = createHeaderLabel(spec, columns, first);
            addListeners(control);
            row.add(control);
            if (key != null) {
                registerComponent(key, control);
            }
            controls.addElement(control);
            tabGroups.put(control, controls);
            first = false;
        }
        if (extra != null) {
            controls.addElement(extra);
        }
        JLabel rightPad = new JLabel("");
        rightPad.setBorder(ShadowBorder.createSimple());
        // roundBorder must already exist here, which holds because createChatPanel runs before
        // createSearchForm in createWindows.
        roundBorder.addComponent(rightPad);
        Container middle = new Container();
        middle.setLayout(new BorderLayout());
        middle.add("West", row);
        middle.add("Center", rightPad);
        Container section = new Container();
        section.setLayout(new BorderLayout());
        section.add("West", leftPad);
        section.add("Center", middle);
        return section;
    }

    /**
     * A selected tab gets a highlighted border and an opaque light-blue label; an unselected one
     * gets a plain border and a transparent label.
     */
    private final void setHighlight(JComponent component, JLabel label, boolean selected) {
        try {
            component.setBorder(ShadowBorder.create(selected, LIGHT_BLUE_COLOR));
            label.setBackground(selected ? LIGHT_BLUE_COLOR : null);
            label.setOpaque(selected);
        } catch (SearchFrameException e) {
            return;
        }
    }

    private final GradientPanel createHeaderLabel(String text, int size, boolean selected) {
        try {
            JLabel label = new JLabel(text);
            label.setFont(UiHelper.createFont(true, false, size));
            GradientPanel panel = new GradientPanel();
            panel.setLayout(new BorderLayout());
            panel.add("Center", label);
            setHighlight(panel, label, selected);
            return panel;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    // Each '~'-separated token starts with a column letter that indexes the widths array; "\n" starts a new row.
    private final Container createFormFromLayout(String layout, int widths[], boolean plain) {
        try {
            // The $HOMO placeholder in the orientation choices is replaced with one of two fixed
            // words, depending on homosexualMode.
            String expanded = TextPanel.replace(layout, "$HOMO", homosexualMode ? "lesbisch" : "schwul");
            StringTokenizer tokenizer = new StringTokenizer(expanded, "~");
            Container form = new Container();
            form.setLayout(new GridBagLayout());
            // The grid cursor is shared state, so it is reset before each form.
            resetGridPosition();
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if ("\n".equals(token)) {
                    nextGridRow();
                } else {
                    // Subtracting 'A' turns the column letter into an index, so 'A' reads
                    // widths[0] and 'L' reads widths[11]. A letter past the end of the array
                    // throws ArrayIndexOutOfBoundsException here. In the general form, "C
                    // ageFrom:F 18" reads widths[2] = 93.
                    int width = widths[token.charAt(0) - 'A'];
                    addFormField(form, token.substring(1), width);
                }
            }
            // Plain forms are returned as they are, so they stretch; the others sit in a
            // left-aligned FlowLayout at their preferred size.
            if (plain) {
                return form;
            }
            Container wrapper = new Container();
            wrapper.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            wrapper.add(form);
            return wrapper;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * spec is the token without its column letter, for example ' ageFrom:F 18'. Its first
     * character is the fill kind, the name runs from index 1 to the first colon after it, and the
     * control spec follows that colon. In 'A :+e' the colon is at index 1, so no name is
     * registered. The field spans from the current column to the boundary: going from column 71 to
     * widths[2] = 93 gives 22 cells.
     */
    private final Component addFormField(Container container, String spec, int columns) {
        try {
            char kind = spec.charAt(0);
            int colon = spec.indexOf(":", 1);
            Component component = createFormControl(colon == 1 ? null : spec.substring(1, colon), spec.substring(colon + 1), columns
                    - gridColumn);
            gridConstraints.gridx = gridColumn;
            gridConstraints.gridy = gridRow;
            gridConstraints.gridwidth = columns - gridColumn;
            // Kinds '+' and '*' fill in both directions and the others only horizontally; '+' and
            // '-' take extra width, and only '+' takes extra height.
            gridConstraints.fill = kind != '+' && kind != '*' ? GridBagConstraints.HORIZONTAL : GridBagConstraints.BOTH;
            gridConstraints.anchor = GridBagConstraints.CENTER;
            gridConstraints.weightx = kind != '+' && kind != '-' ? 0.0 : 1.0;
            gridConstraints.weighty = kind != '+' ? 0.0 : 1.0;
            // The next field of the row starts at this boundary.
            gridColumn = columns;
            ((GridBagLayout) container.getLayout()).setConstraints(component, gridConstraints);
            container.add(component);
            return component;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    private final void resetGridPosition() {
        try {
            gridRow = 0;
            gridColumn = 0;
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Starts a new grid row at column 0.
     */
    private final void nextGridRow() {
        try {
            gridRow++;
            gridColumn = 0;
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * spec holds the kind, the option and the text; 'F 18', for example, makes a text field
     * showing 18. The control is returned for layout, while a different inner component may be
     * registered under the key, as with picture and chat panels. Unless a case clears fontFlag,
     * the control gets SMALL_FONT.
     */
    private final Component createFormControl(String key, String spec, int columns) {
        char kind = spec.charAt(0);
        char option = spec.charAt(1);
        String text = spec.substring(2);
        Component component = null;
        Component result = null;
        int fontFlag = 1;
        switch (kind) {
            case '+':
                // A spacer as wide as the span. The option letter gives its height as an offset
                // from 'a', so 'e' gives 4, and a blank option gives 1.
                result = TransLabel.spacer(columns, option == ' ' ? 1 : option - 'a');
                break;

            // A spacer of height 1 drawn in DARK_BLUE_COLOR, used as a dividing line.
            case '-':
                result = TransLabel.spacer(columns, 1, DARK_BLUE_COLOR);
                break;

            // The user-list grid that holds the nick labels.
            case '*':
                result = createUserListPanel();
                fontFlag = 0;
                break;

            // The name maps to the inner TextPanel, while 'switch-' plus the name maps to the
            // CardLayout and its container. setPicture uses both, filling the panel and flipping
            // between the empty 'off' card and the 'on' card.
            case 'P':
                TextPanel panel = new TextPanel(groupChat, 10, 10, false, false, false);
                panel.setParentWindow(mainFrame, this);
                panel.setBackgroundColor(DARK_GRADIENT_COLORS[1]);
                panel.forceSize(56, 56);
                GradientPanel picPanel = new GradientPanel();
                picPanel.add("Center", panel);
                picPanel.setBorder(BorderFactory.createLineBorder(DARK_BLUE_COLOR, 1));
                CardLayout layout = new CardLayout();
                GradientPanel cards = new GradientPanel(layout);
                cards.add("off", TransLabel.spacer(1, 1));
                cards.add("on", picPanel);
                registerComponent("switch-" + key, new Object[]{layout, cards});
                fontFlag = 0;
                result = cards;
                component = panel;
                break;

            // The chat text panel. Its name maps to the TextPanel, and the whois panel around it
            // is added to refreshTimer's targets.
            case 'T':
                TextPanel textPanel = new TextPanel(groupChat, 500, 10000, false, false, true);
                textPanel.setParentWindow(mainFrame, this);
                textPanel.setBackgroundColor(PALE_BLUE_COLOR);
                textPanel.setBackgroundImage(loadImage(BACKGROUND_IMAGE_FILE), 0);
                textPanel.forceSize(100, 40);
                textPanel.setScrollSpeed(12);
                textPanel.STANDARDFONTSIZE = 12;
                textPanel.setColorCodeRed(RED_COLOR_CODE);
                // The brackets are cut off the color code, so '[192,20,58]' is passed on as
                // '192,20,58'.
                textPanel.setLinkHighlightColor(UiHelper.parseRgbColor(RED_COLOR_CODE.substring(1, RED_COLOR_CODE.length() - 1)));
                GradientPanel borderPanel = new GradientPanel();
                borderPanel.add("Center", textPanel);
                borderPanel.setBorder(BorderFactory.createLineBorder(DARK_BLUE_COLOR, 1));
                fontFlag = 0;
                InstantWhoisTargetPanel tagsPanel = new InstantWhoisTargetPanel(this);
                textPanel.setInstantWhoisTarget(tagsPanel);
                refreshTimer.addTarget(tagsPanel);
                tagsPanel.add(borderPanel);
                result = tagsPanel;
                component = textPanel;
                break;

            // 'B' gets double height and 'b' normal height. The button also gets this window's
            // mouse listener through addListeners, so a release also reaches handleClick.
            case 'B':
            case 'b':
                GraphicalButton button = GraphicalButton.getButton(text);
                button.setFont(BOLD_FONT);
                result = kind != 'B' ? button : button.setDoubleHeight();
                fontFlag = 0;
                button.addActionListener(this);
                break;

            case 'L':
            case 'l':
                JLabel label = new JLabel(text);
                // 'r' aligns right, 'c' centres, and anything else aligns left.
                label.setHorizontalAlignment(option == 'r' ? JLabel.RIGHT : option != 'c' ? JLabel.LEFT : JLabel.CENTER);
                label.setFont(kind != 'L' ? SMALL_FONT : BOLD_FONT);
                result = label;
                fontFlag = 0;
                break;

            // A digit option sets the font size to 10 plus the digit, so 'F6' on the chat input
            // gives 16.
            case 'F':
                result = new JTextField(text, 2);
                if (option >= '0' && option <= '9') {
                    result.setFont(UiHelper.createFont(false, false, 10 + (option - '0')));
                    fontFlag = 0;
                }
                break;

            // Items are split on '|'; the selected index is the value that getNumericValue sends.
            case 'O':
                JComboBox box = new JComboBox();
                box.setBorder(null);
                box.setOpaque(false);
                StringTokenizer tokenizer = new StringTokenizer(text, "|");
                while (tokenizer.hasMoreTokens()) {
                    box.addItem(tokenizer.nextToken());
                }
                result = box;
                break;

            // Option 'x' makes the box start checked, as forTalk does.
            case 'C':
                JCheckBox checkbox = new JCheckBox(text, option == 'x');
                checkbox.setContentAreaFilled(false);
                checkbox.setMargin(new Insets(0, 0, 0, 0));
                result = checkbox;
                break;

            // Option 'H' gives the icon an opaque pale-blue background.
            case 'I':
                JLabel iconLabel = new JLabel();
                setImageIcon(iconLabel, text);
                if (option == 'H') {
                    iconLabel.setBackground(PALE_BLUE_COLOR);
                    iconLabel.setOpaque(true);
                }
                result = iconLabel;
                fontFlag = 0;
                break;

            // 'H' gets a background and a fade. In the chat header, which spans 401 cells,
            // setFadeout receives 267 and 100. 'h' has neither.
            case 'H':
            case 'h':
                TransLabel headerLabel = new TransLabel(text);
                headerLabel.setFont(UiHelper.createFont(true, false, 18));
                if (kind == 'H') {
                    headerLabel.setBackground(PALE_BLUE_COLOR);
                    headerLabel.setFadeout(columns * 2 / 3, columns / 4);
                }
                result = headerLabel;
                fontFlag = 0;
                break;
        }
        // Without a separate inner component, the control itself is registered.
        if (component == null) {
            component = result;
        }
        if (key != null) {
            registerComponent(key, component);
        }
        if (fontFlag != 0) {
            result.setFont(SMALL_FONT);
        }
        // Every control gets this window's mouse, motion and focus listeners, and action or key
        // listeners where they fit.
        addListeners(result);
        return result;
    }

    /**
     * Keeps both directions of the mapping. Registering a component again under a new name leaves
     * its old name in componentsByName still pointing at it.
     */
    private final void registerComponent(String name, Object component) {
        try {
            componentsByName.put(name, component);
            namesByComponent.put(component, name);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * A missing image leaves the label's icon as it was; the label is returned so calls can be
     * chained.
     */
    public JLabel setImageIcon(JLabel label, String file) {
        KImage image = loadImage(file);
        if (image != null) {
            label.setIcon(new ImageIcon(image.getImage()));
        }
        return label;
    }

    /**
     * Text fields also get action and key listeners, plus a popup with cut, copy and paste actions
     * from DefaultEditorKit; check boxes get an action listener.
     */
    private final void addListeners(Component component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addFocusListener(this);
        if (component instanceof JTextField) {
            JTextField field = (JTextField) component;
            field.addActionListener(this);
            field.addKeyListener(this);
            JPopupMenu menu = new JPopupMenu();
            JMenuItem cutItem = new JMenuItem(new DefaultEditorKit.CutAction());
            cutItem.setText("Cut");
            menu.add(cutItem);
            JMenuItem copyItem = new JMenuItem(new DefaultEditorKit.CopyAction());
            copyItem.setText("Copy");
            menu.add(copyItem);
            JMenuItem pasteItem = new JMenuItem(new DefaultEditorKit.PasteAction());
            pasteItem.setText("Paste");
            menu.add(pasteItem);
            field.setComponentPopupMenu(menu);
        } else if (component instanceof JCheckBox) {
            ((JCheckBox) component).addActionListener(this);
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    /**
     * Hovering over the close button, which is shown once the list is full, puts close icons on
     * the labels chosen by isNotYetAnnounced; mouseExited removes them from all labels.
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        if (event.getSource() == closeButton) {
            setAllUserSelection(true);
        }
    }

    /**
     * Labels are read by grid index. getUserLabel gives null for spacers and the close button,
     * which are skipped.
     */
    private final void setAllUserSelection(boolean selected) {
        try {
            for (int i = 0; i < userListContainer.getComponentCount(); i++) {
                NickLabel label = getUserLabel(i);
                if (label != null) {
                    if (selected) {
                        if (isNotYetAnnounced(label.getNick())) {
                            label.addCloseButton();
                        }
                    } else {
                        label.removeCloseButton();
                    }
                }
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    @Override
    public void mouseExited(MouseEvent event) {
        if (event.getSource() == closeButton) {
            setAllUserSelection(false);
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    /**
     * Clicks on labels, panels and graphical buttons are handled on release; a
     * SearchFrameException ends the handling quietly.
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        try {
            handleClick(event.getSource());
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Dispatches on the name registered for the source, after first checking tabGroups for tab
     * headers. Maximizing is ignored while the chat is detached, and detaching first undoes
     * maximizing, so this handler never turns both on together.
     */
    private final void handleClick(Object source) {
        String name = (String) namesByComponent.get(source);
        if (tabGroups.containsKey(source)) {
            selectTab(source);
            if ("friendsTab".equals(name)) {
                showingFriends = true;
                if (!friendsRequested) {
                    friendsRequested = true;
                    groupChat.put(groupChat.protocol.newProtocol("UPDATE_FRIENDS"));
                }
            } else if ("searchTab".equals(name)) {
                showingFriends = false;
            }
        } else if (MAX_CHAT_KEY.equals(name)) {
            if (!chatDetached) {
                toggleMaximized();
            }
        } else if (ATTACH_CHAT_KEY.equals(name)) {
            if (chatMaximized) {
                toggleMaximized();
            }
            toggleDetached();
        } else if (EDIT_SEARCH_KEY.equals(name)) {
            // The edit button acts like a click on the settings tab.
            selectTab(findComponent(SEARCH_FORM_TAB_KEY));
        } else if (DO_SEARCH_KEY.equals(name)) {
            runSearch();
            UiHelper.refresh(mainFrame);
        } else if (name != null && name.startsWith(JUMP_TO_PAGE_PREFIX)) {
            jumpToPage(name);
        } else if ("topTags".equals(name)) {
            groupChat.put(groupChat.protocol.newProtocol("REQUEST_TOP_SEARCH_TAGS"));
        } else if ("needPLZ".equals(name)) {
            // The postcode hint sends the /edit command through the flood guard.
            sendCommand("/edit");
        }
    }

    /**
     * On the tags field the placeholder is cleared when focus arrives; the age fields select all
     * their text, so typing replaces it.
     */
    @Override
    public void focusGained(FocusEvent event) {
        try {
            Object source = event.getSource();
            String name = (String) namesByComponent.get(source);
            if (TAGS_KEY.equals(name)) {
                JTextField field = (JTextField) source;
                if (field.getText().equals(TAGS_HINT)) {
                    field.setText(EMPTY_STRING);
                }
            } else if ("ageFrom".equals(name) || "ageTo".equals(name)) {
                ((JTextField) source).selectAll();
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * A tags field left blank, not counting spaces, gets the placeholder back.
     */
    @Override
    public void focusLost(FocusEvent event) {
        Object source = event.getSource();
        if (TAGS_KEY.equals(namesByComponent.get(source))) {
            JTextField field = (JTextField) source;
            if (field.getText().trim().length() == 0) {
                field.setText(TAGS_HINT);
            }
        }
    }

    public void moveFocusToTextField() {
        if (groupChat != null) {
            groupChat.registerForFocus(findComponent(MESSAGE_FIELD_KEY));
        }
    }

    /**
     * Ignored unless more than 3000 ms have passed: with the last search at t = 10000, calls
     * before t = 13001 do nothing. Old results are cleared and the results tab is selected through
     * handleClick before the request goes out, so showingFriends is false when the answer arrives.
     */
    private final void runSearch() {
        long now = System.currentTimeMillis();
        if (lastSearchTime + SEARCH_COOLDOWN_MS < now) {
            lastSearchTime = now;
            noResultsPanel.setVisible(false);
            clearSearchResults();
            handleClick(componentsByName.get("searchTab"));
            Protocol request = groupChat.protocol.newProtocol("SEARCH_NEW_REQUEST");
            request.set("SEARCH_REQUEST_PARAMETERS", buildSearchRequest());
            // The sort Choice index is sent as a byte, and at least PAGE_SIZE results are asked
            // for.
            request.setByte("SEARCH_SORT_MODE", (byte) getNumericValue(SORT_KEY, 0));
            request.setShort("RESULT_COUNT_MINIMUM_NEEDED", (short) PAGE_SIZE);
            groupChat.put(request);
        }
    }

    /**
     * Disposes both frames and sets them to null, so a second call skips them. The search options
     * are stored, the channel left and the reference cleared only while groupChat still points at
     * this window.
     */
    private final void disposeWindows() {
        if (chatFrame != null) {
            chatFrame.dispose();
            chatFrame = null;
        }
        if (mainFrame != null) {
            mainFrame.dispose();
            mainFrame = null;
        }
        if (groupChat.searchFrame == this) {
            // Saves the current settings in the same form as a search request before leaving the
            // channel.
            Protocol store = groupChat.protocol.newProtocol("STORE_SEARCH_OPTIONS");
            store.set("SEARCH_REQUEST_PARAMETERS", buildSearchRequest());
            groupChat.put(store);

            groupChat.leave(channelName, -1, -1, -1, -1, -1);
            groupChat.searchFrame = null;
        }
        GroupChat.propertySupport.removePropertyChangeListener(this);
    }

    @Override
    public void windowActivated(WindowEvent event) {
    }

    @Override
    public void windowClosed(WindowEvent event) {
    }

    /**
     * Closing the detached chat frame reattaches the chat; closing the main frame tears everything
     * down.
     */
    @Override
    public void windowClosing(WindowEvent event) {
        if (event.getSource() == chatFrame) {
            toggleDetached();
        } else if (event.getSource() == mainFrame) {
            disposeWindows();
        }
    }

    @Override
    public void windowDeactivated(WindowEvent event) {
    }

    @Override
    public void windowDeiconified(WindowEvent event) {
    }

    @Override
    public void windowIconified(WindowEvent event) {
    }

    @Override
    public void windowOpened(WindowEvent event) {
    }

    /**
     * Passes the event to every result panel in the list; actionPerformed calls it for both lists
     * on any result click.
     */
    public void selectByEvent(Vector panels, Object event) {
        try {
            for (int i = 0; i < panels.size(); i++) {
                ((TextPanel) panels.elementAt(i)).selectByEvent(event);
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Action commands that are constants are compared with == rather than equals, so they match
     * only the very string objects handed out with those constants.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        String actionCommand = event.getActionCommand();
        if (GroupChat.ACTION_MARKER_SEARCHFRAME_PRIVATE_MESSAGE == actionCommand) {
            String message[] = (String[]) source;
            // Fields: nick, recipients, text, channel. Messages from butlers are handled only when
            // they belong to this channel.
            if (message[3].equalsIgnoreCase(channelName) || !groupChat.isButler(message[0])) {
                handleMessage(message[0], message[1], message[2]);
            }
        } else if (GroupChat.CLICKED_LEFT_ON_SEARCH_RESULT == actionCommand || GroupChat.CLICKED_RIGHT_ON_SEARCH_RESULT == actionCommand) {
            // The event source is the nick that addSearchEntry gave the result panel; the /wold
            // command goes out without the flood guard.
            String text = source.toString();
            selectByEvent(searchProtocols, event);
            selectByEvent(friendProtocols, event);
            sendChatText("/wold -+" + text, true);
        } else if (actionCommand == CLOSE_FRAME_ACTION) {
            findWindow((Component) source).dispose();
        } else if (actionCommand.startsWith(PRIVATE_MESSAGE_ACTION)) {
            String nick = actionCommand.substring(PRIVATE_MESSAGE_ACTION.length());
            JTextField field = findTextField((Component) source);
            String text = field.getText().trim();
            if (text.length() > 0) {
                sendPrivateMessage(nick, text);
                applyHistory(privateMessageKey, field);
                findWindow((Component) source).dispose();
            }
        } else if (source == EXECUTE_COMMAND_ACTION) {
            sendChatText(actionCommand, true);
        } else {
            String name = (String) namesByComponent.get(source);
            if (name != null) {
                if (name.equals("help")) {
                    sendChatText("/help search", true);
                } else if (name.equals("admincall")) {
                    sendChatText("/admincall -", true);
                } else if (name.equals("foundOften")) {
                    if (((JCheckBox) source).isSelected()) {
                        ((JCheckBox) findComponent("foundNever")).setSelected(false);
                    }
                } else if (name.equals("foundNever")) {
                    if (((JCheckBox) source).isSelected()) {
                        ((JCheckBox) findComponent("foundOften")).setSelected(false);
                    }
                } else if (name.equals("filterMode")) {
                    if (!isFilterMode()) {
                        filterChanged = true;
                    }
                    refreshChatText();
                } else if (name.startsWith(JUMP_TO_PAGE_PREFIX)) {
                    jumpToPage(name);
                } else if (name.startsWith(MESSAGE_FIELD_KEY)) {
                    String text = getTextOf(source);
                    if (text.startsWith("/")) {
                        sendCommand(text);
                        applyHistory(messageKey, (JTextField) source);
                    } else if (getSelectedCount() > 0) {
                        String nicks = getSelectedNickList().toString();
                        sendPrivateMessage(nicks.substring(1, nicks.length() - 1), text);
                        applyHistory(messageKey, (JTextField) source);
                        historyIndex = -1;
                    } else {
                        handleMessage("James", groupChat.getNick(), "Es ist kein Nickname zum ansprechen ausgewählt.");
                    }
                } else if (source == getChatPanel()) {
                    pasteTextInTextField(event.getActionCommand().substring(1));
                }
            }
        }
    }

    private final String getTextOf(Object o) {
        try {
            return ((JTextField) o).getText().trim();
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Passes the sent text to groupChat's history under the given key and shows the text that call
     * returns.
     */
    private final void applyHistory(Object key, JTextField field) {
        try {
            field.setText(groupChat.useTextHistory(key, true, false, field.getText()));
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Both page prefixes are 13 characters long, so the page number is cut the same way for
     * either, and showingFriends, not the prefix, picks the list. A results page is shown at once
     * when every position on it below the total is loaded: page 2 with 45 results needs positions
     * 40 to 44. Otherwise a SEARCH_UPDATE_REQUEST goes out with offset 40 and 60 as the count
     * needed, and the answer redraws through addSearchResults.
     */
    private final void jumpToPage(String name) {
        try {
            int page = Integer.parseInt(name.substring(JUMP_TO_FRIEND_PAGE_PREFIX.length()));
            if (!showingFriends) {
                searchResultPage = page;
                int start = page * PAGE_SIZE;
                int end = (page + 1) * PAGE_SIZE;
                boolean allLoaded = true;
                for (int i = start; i < end; i++) {
                    if (i < searchResultTotal && (i >= searchResults.size() || searchResults.elementAt(i) == null)) {
                        allLoaded = false;
                        break;
                    }
                }
                if (allLoaded) {
                    showSearchPage();
                } else {
                    Protocol request = groupChat.protocol.newProtocol("SEARCH_UPDATE_REQUEST");
                    request.setShort("RESULT_COUNT_START_OFFSET", (short) start);
                    request.setShort("RESULT_COUNT_MINIMUM_NEEDED", (short) end);
                    groupChat.put(request);
                }
            } else {
                friendResultPage = page;
                showFriendPage();
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Sends '/p nick:text' as a command; empty text sends nothing.
     */
    private final void sendPrivateMessage(String nick, String text) {
        if (text.length() > 0) {
            sendCommand("/p " + nick + ":" + text);
        }
    }

    /**
     * Commands go through the flood guard, unlike the exempt sends in actionPerformed.
     */
    private final void sendCommand(String command) {
        try {
            sendChatText(command, false);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * When exempt is true the flood guard is not consulted. Text reaches the channel only if
     * visitMe returns false.
     */
    private final void sendChatText(String text, boolean exempt) {
        if ((exempt || floodGuard.check(text, exempt, true)) && !groupChat.visitMe(this, mainFrame, getChatPanel(), text, false)) {
            groupChat.send(channelName, text);
        }
    }

    /**
     * Flips chatMaximized, then removes the search pane or restores it with its saved constraints,
     * widens the user grid to 8 columns or returns it to 4, and swaps the icon.
     */
    private final synchronized void toggleMaximized() {
        try {
            JLabel label = (JLabel) findComponent(MAX_CHAT_KEY);
            if (chatMaximized = !chatMaximized) {
                mainContentPanel.remove(searchComponent);
                setColumnCount(8);
            } else {
                mainContentPanel.add(searchComponent, searchConstraints);
                setColumnCount(4);
            }
            setImageIcon(label, chatMaximized ? MINIMIZE_ICON_FILE : MAXIMIZE_ICON_FILE);
            UiHelper.refresh(mainFrame);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Moves the chat pane between the main content panel and the chat frame, using the same
     * constraints in both. The detached frame opens 23 pixels right of and below the main frame,
     * and refreshTimer runs at once and again after one second.
     */
    private final synchronized void toggleDetached() {
        JLabel label = (JLabel) findComponent(ATTACH_CHAT_KEY);
        if (chatDetached = !chatDetached) {
            mainContentPanel.remove(chatComponent);
            detachedChatPanel.setLayout(new GridBagLayout());
            detachedChatPanel.add(chatComponent, chatConstraints);
            setColumnCount(8);
            chatFrame.move(mainFrame.getX() + 23, mainFrame.getY() + 23);
            chatFrame.setVisible(true);
        } else {
            detachedChatPanel.remove(chatComponent);
            mainContentPanel.add(chatComponent, chatConstraints);
            setColumnCount(4);
            chatFrame.setVisible(false);
        }
        setImageIcon(label, chatDetached ? REATTACH_ICON_FILE : DETACH_ICON_FILE);
        UiHelper.refresh(mainFrame);
        refreshTimer.schedule(0L);
        refreshTimer.schedule(1000L);
    }

    /**
     * Highlights only the clicked header and remembers its position i. The card container, last in
     * the group, is then reset to its first card and stepped forward i times, so header i shows
     * card i.
     */
    private final void selectTab(Object tab) {
        Vector group = (Vector) tabGroups.get(tab);
        int selectedIndex = 0;
        for (int i = 0; i < group.size(); i++) {
            Object item = group.elementAt(i);
            if (item instanceof JComponent) {
                JComponent component = (JComponent) item;
                setHighlight(component, (JLabel) component.getComponent(0), item == tab);
                if (item == tab) {
                    selectedIndex = i;
                }
            } else {
                Container container = (Container) item;
                CardLayout layout = (CardLayout) container.getLayout();
                layout.first(container);
                for (int step = 0; step < selectedIndex; step++) {
                    layout.next(container);
                }
            }
        }

    }

    /**
     * Clears the results, the total and the page, then refills the grid with spacers.
     */
    private final void clearSearchResults() {
        try {
            searchResults.removeAllElements();
            searchResultTotal = 0;
            searchResultPage = 0;
            clearSearchPanel();
            resetSearchResults();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * searchProtocols holds the panels now on screen for selectByEvent, so it is cleared together
     * with the grid.
     */
    private final void clearSearchPanel() {
        try {
            searchProtocols.clear();
            searchResultsContainer.removeAll();
        } catch (SearchFrameException e) {
            return;
        }
    }

    private final void clearFriendResults() {
        try {
            friendProtocols.clear();
            friendResultsContainer.removeAll();
        } catch (SearchFrameException e) {
            return;
        }
    }

    private final void clearUserList() {
        try {
            userListContainer.removeAll();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Reads the fields of one result; SEND_HI_OK counts only when it is present and true.
     */
    private final void addProtocolResult(Protocol protocol, Container container, Vector panels) {
        try {
            addSearchEntry(protocol.getString("NICK"), protocol.getByte("AGE"),
                    protocol.getConstAsOrdinal("GENDER"),
                    protocol.getShort("DISTANCE"),
                    protocol.getByte("MATCHING_PERCENT"),
                    joinTags(protocol.getArray("SEARCH_TAG")),
                    protocol.getString("IMAGE"),
                    protocol.getBoolean("IS_ONLINE"), container, panels,
                    protocol.contains("SEND_HI_OK") && protocol.getBoolean("SEND_HI_OK"));
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Builds one 135 by 102 result card. Tags longer than 11 characters are cut to 10 plus '...',
     * the nick is fitted to 105 pixels, and a missing image falls back to NO_PICTURE_FILE. Gender
     * 1 selects girl_btn and the letter w, 0 prints a blank and any other value m. An age of 0 or
     * less, a negative distance and a negative percent are left out. The Hi button appears only
     * when sendHi is set, with '<' in the nick escaped.
     */
    private final void addSearchEntry(String nick, int age, int gender,
            int distance, int percent, String tags, String image, boolean online, Container container, Vector panels,
            boolean sendHi) {
        try {
            String shortTags = tags.length() <= 11 ? tags : tags.substring(0, 10) + "...";
            String shortNick = TextHelper.truncate(nick, 105, UiHelper.createFont(true, false, 12), "...");
            if (image == null) {
                image = NO_PICTURE_FILE;
            }
            String genderButton = gender != 1 ? "boy_btn" : "girl_btn";
            TextPanel panel = new TextPanel(groupChat, 20, 100, true, true, false);
            panel.setInstantWhoisTarget(whoisTarget);
            panel.setParentWindow(mainFrame, this);
            panel.setHoverBackgroundColor(NickLabel.getHoverColor(), KHAKI_COLOR);
            // Left and right clicks produce ActionEvents whose source is the nick; actionPerformed
            // handles them.
            panel.setDefaultAction(this, new ActionEvent(nick, 0, GroupChat.CLICKED_LEFT_ON_SEARCH_RESULT), new ActionEvent(
                    nick, 0, GroupChat.CLICKED_RIGHT_ON_SEARCH_RESULT));
            panel.setBackgroundColor(PALE_BLUE_COLOR);
            panel.disallowScrollbar();
            panel.forceSize(135, 102);
            panel.STANDARDFONTSIZE = 12;
            panel.setLinkHighlightColor(null);
            panel.print("°3° °#12>py_" + (online ? 'g' : 'r') + ".gif<B° _" + shortNick
                    + "_°3#° °r#>search/underline_nickbox.gif<#>" + image + "<#+8002#r+0070°°4° °#r°_"
                    + (gender != 0 ? gender != 1 ? 'm' : 'w' : ' ') + " " + (age > 0 ? String.valueOf(age) : " ") + "_#"
                    + (distance >= 0 ? "°>search/icon_distance.gif<°" + distance + "km" : "") + " #"
                    + (percent >= 0 ? createPercentBar(percent) : " ")
                    + (!sendHi ? "" : "_°K>{button}  Hi  ||images|" + genderButton + ".ending_511~" + genderButton
                    + "_hover.ending_511~" + genderButton + "_hover.ending_511.mx_1.my_1|textcolor|0,0,0|call|"
                    + HI_SEND_PREFIX + nick.replace("<", "\\<")
                    + "|width|58|noborder|1|heigth|22|icon|hi-whois-smiley-absender_1xwinken...alwayscopy.gif<K°_ ")
                    + "#°3° #°10°" + shortTags, false, false);
            GradientPanel entry = new GradientPanel();
            entry.add("Center", panel);
            entry.setBorder(new ShadowBorder(3, 3, 3, 3));
            // The panel is recorded in panels, so later clicks can be passed on to it by
            // selectByEvent.
            panels.addElement(panel);
            container.add(entry);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * The cache key is the number of whole hours since the epoch masked to 9 bits, so the URL
     * changes every hour and repeats every 512 hours. Spaces and ampersands are percent-encoded
     * before the nick is escaped again by TextHelper.escapeForUrl.
     */
    private final String buildPhotoUrl(String nick) {
        try {
            long cacheKey = System.currentTimeMillis() / 3600000L & 511L;
            String encoded = nick.replaceAll(" ", "%20").replaceAll("&", "%26");
            return "fotos/plauderplatz.example?n=" + TextHelper.escapeForUrl(encoded) + "&cnt=" + cacheKey
                    + "&...my_10.mx_3.quadcut_56.shadow_4.border_3.jpg";
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * A message from someone else offers the sender for the user list. For one's own message, a
     * recipient list whose first comma after index 0 is its last character gives a nick: "xNick,"
     * yields "Nick".
     */
    private final boolean handleSendTarget(String nick, String target) {
        try {
            if (!nick.equalsIgnoreCase(groupChat.getNick())) {
                return addUser(nick);
            }
            if (target != null && target.indexOf(',', 1) == target.length() - 1) {
                return addUser(target.substring(1, target.length() - 1).trim());
            }
        } catch (SearchFrameException e) {
            return false;
        }
        return false;
    }

    /**
     * A nick is added only while there are fewer than 31 labels, if it is neither the own nick nor
     * a butler nor already listed, and if the history holds a message in each direction between it
     * and the own nick. The label is inserted at index selectedUserCount % columnCount in the
     * first row, and the first label ever added gets selected.
     */
    private final boolean addUser(String nick) {
        try {
            if (selectedUserCount < MAX_SELECTED_USERS && !nick.equalsIgnoreCase(groupChat.getNick())
                    && !groupChat.isButler(nick)
                    && indexOfNick(nick) < 0 && hasRecentMessageFrom(groupChat.getNick(), nick) && hasRecentMessageFrom(nick, groupChat.getNick())) {
                NickLabel label = new NickLabel(nick, this);
                addListeners(label);
                userListContainer.add(label.getContainer(), selectedUserCount % columnCount);
                selectedUserCount++;
                if (selectedUserCount == 1) {
                    NickLabel.toggleSelectionOf(label);
                }
                refreshUserList();
                refreshPictures();
                // With openPP checked, a /pp command for the new nick goes only to visitMe, not to
                // the channel.
                if (isOpenPrivatePanel()) {
                    sendPrivateInfo("/pp " + nick);
                }
                return true;
            }
        } catch (SearchFrameException e) {
            return false;
        }
        return false;
    }

    /**
     * Compares the sender ignoring case but uses a plain substring test on the recipients; entries
     * with null recipients are skipped.
     */
    private final boolean hasRecentMessageFrom(String nick, String otherNick) {
        for (int i = 0; i < recentMessages.size(); i++) {
            String message[] = (String[]) recentMessages.get(i);
            if (nick.equalsIgnoreCase(message[0]) && message[1] != null && message[1].indexOf(otherNick) >= 0) {
                return true;
            }
        }

        return false;
    }

    private final void sendPrivateInfo(String command) {
        try {
            groupChat.visitMe(this, mainFrame, getChatPanel(), command, false);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Moves the panel up one row at a time by swapping until it reaches the first row, then
     * removes it. A target in the first row beyond its last label is pulled back to remainder - 1:
     * with 4 columns, 6 labels and the panel at index 6, the target 2 becomes 1.
     */
    public void removeUserPanel(GradientPanel panel) {
        for (int index = indexOfComponent(panel); index >= columnCount; index -= columnCount) {
            int target = index - columnCount;
            int remainder = selectedUserCount % columnCount;
            if (target < columnCount && target >= remainder && remainder > 0) {
                target = remainder - 1;
            }
            swapComponents(index, target);
        }

        userListContainer.remove(panel);
        selectedUserCount--;
        refreshUserList();
        refreshPictures();
    }

    /**
     * Converts the pointer position to coordinates relative to the dragged panel. Past its left or
     * right edge the panel swaps with its row neighbour, past the top or bottom with the panel one
     * row away. Spacers refuse to swap, and the grid is redrawn only if something moved.
     */
    public void dragUser(Component component, MouseEvent event) {
        Point componentScreen = component.getLocationOnScreen();
        Point eventScreen = ((Component) event.getSource()).getLocationOnScreen();
        int x = event.getX() - componentScreen.x + eventScreen.x;
        int y = event.getY() - componentScreen.y + eventScreen.y;
        int index = indexOfComponent(component);
        if (index >= 0) {
            boolean moved = false;
            if (x < 0 && index % columnCount > 0) {
                moved = swapComponents(index, index - 1);
                if (moved) {
                    index--;
                }
            } else if (x > component.getWidth() && index % columnCount < columnCount - 1) {
                moved = swapComponents(index, index + 1);
                if (moved) {
                    index++;
                }
            }
            if (y < 0 && index >= columnCount) {
                moved |= swapComponents(index, index - columnCount);
            } else if (y > component.getHeight() && index < selectedUserCount - columnCount) {
                moved |= swapComponents(index, index + columnCount);
            }
            if (moved) {
                refreshUserList();
            }
        }
    }

    /**
     * Returns -1 when the component is not in the grid.
     */
    private final int indexOfComponent(Component component) {
        try {
            int i;
            for (i = userListContainer.getComponentCount() - 1; i >= 0 && userListContainer.getComponent(i) != component; i--) {
            }

            return i;
        } catch (SearchFrameException e) {
            return 0;
        }
    }

    private final int indexOfNick(String nick) {
        for (int i = 0; i < userListContainer.getComponentCount(); i++) {
            NickLabel label = getUserLabel(i);
            if (label != null && label.getNick().equalsIgnoreCase(nick)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each grid cell holding a label is its content panel with the label as child 0; for any other
     * cell the lookup throws inside and null is returned.
     */
    private final NickLabel getUserLabel(int index) {
        try {
            return (NickLabel) ((Container) userListContainer.getComponent(index)).getComponent(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Puts the indexes in order, removes the higher one first so the lower index stays valid, and
     * reinserts each component at the other's place. Cells holding a TransLabel are never swapped.
     */
    private final boolean swapComponents(int first, int second) {
        try {
            if (first > second) {
                int temp = first;
                first = second;
                second = temp;
            }
            Component firstComponent = userListContainer.getComponent(first);
            Component secondComponent = userListContainer.getComponent(second);
            if ((firstComponent instanceof TransLabel) || (secondComponent instanceof TransLabel)) {
                return false;
            }
            userListContainer.remove(second);
            userListContainer.remove(first);
            userListContainer.add(secondComponent, first);
            userListContainer.add(firstComponent, second);
            return true;
        } catch (SearchFrameException e) {
            return false;
        }
    }

    /**
     * Drops every child that is not a Container. It then puts the close button at index 3 when the
     * list is full, or else pads the first row: with 4 columns and 6 labels, spacers go to indexes
     * 2 and 3.
     */
    private final void refreshUserList() {
        try {
            for (int i = userListContainer.getComponentCount() - 1; i >= 0; i--) {
                if (!(userListContainer.getComponent(i) instanceof Container)) {
                    userListContainer.remove(i);
                }
            }

            if (selectedUserCount == MAX_SELECTED_USERS) {
                userListContainer.add(closeButton, 3);
            } else if (selectedUserCount % columnCount > 0) {
                for (int i = selectedUserCount % columnCount; i < columnCount; i++) {
                    userListContainer.add(TransLabel.spacer(1, 1), i);
                }
            }
            UiHelper.refresh(chatComponent);
        } catch (SearchFrameException e) {
            return;
        }
    }

    public int getSelectedCount() {
        try {
            return getSelectedNickList().size();
        } catch (SearchFrameException e) {
            return 0;
        }
    }

    /**
     * The first selected nick's photo goes to pic2 and the second's to pic1; with fewer nicks the
     * empty panels are switched off. The description label lists every selected nick, and the chat
     * is refreshed for the new selection.
     */
    private final void refreshPictures() {
        Vector selected = getSelectedNickList();
        setPicture(PIC2_KEY, selected.size() <= 0 ? null : (String) selected.elementAt(0));
        setPicture(PIC1_KEY, selected.size() <= 1 ? null : (String) selected.elementAt(1));
        JLabel label = (JLabel) findComponent(MESSAGE_DESCR_KEY);
        label.setText(buildNickListHtml(selected, label.getText()));
        refreshChatText();
    }

    /**
     * A left click on the picture sends /pp for the nick and a right click /w, both without the
     * flood guard, through actionPerformed. With a null nick the 'off' card is shown.
     */
    private final void setPicture(String key, String nick) {
        TextPanel panel = (TextPanel) findComponent(key);
        panel.setInstantWhoisTarget(whoisTarget);
        panel.setBackgroundImage(nick == null ? null : groupChat.getImage("pics/" + buildPhotoUrl(nick)), 6);
        panel.setDefaultAction(this, new ActionEvent(EXECUTE_COMMAND_ACTION, 0, "/pp " + nick),
                new ActionEvent(EXECUTE_COMMAND_ACTION, 0, "/w " + nick));
        Object switchState[] = (Object[]) componentsByName.get("switch-" + key);
        ((CardLayout) switchState[0]).show((Container) switchState[1], nick == null ? "off" : "on");
    }

    /**
     * Reprints the whole history while filtering, or once after the filter was turned off. Outside
     * filter mode the hash codes of the selected nicks become the highlight IDs, matching the IDs
     * that printMessage sets.
     */
    private final void refreshChatText() {
        if (isFilterMode() || consumeFilterChange()) {
            try {
                getChatPanel().disableRepaint();
                getChatPanel().clear();
                for (int i = 0; i < recentMessages.size(); i++) {
                    printMessage((String[]) recentMessages.elementAt(i));
                }

                getChatPanel().scrollDownInAllTabs();
            } finally {
                getChatPanel().enableRepaint();
            }
        }
        Hashtable highlightIds = new Hashtable();
        if (!isFilterMode()) {
            Vector selected = getSelectedNickList();
            for (int i = 0; i < selected.size(); i++) {
                highlightIds.put(new Integer(selected.elementAt(i).hashCode()), Boolean.TRUE);
            }
        }
        getChatPanel().setHighlightIDs(highlightIds);
    }

    /**
     * Returns the flag and clears it, so it reports true at most once per change.
     */
    private final boolean consumeFilterChange() {
        try {
            if (filterChanged) {
                filterChanged = false;
                return true;
            }
        } catch (SearchFrameException e) {
            return false;
        }
        return false;
    }

    /**
     * Reads the selection from the labels in grid order, skipping spacers and the close button.
     */
    public Vector getSelectedNickList() {
        Vector selected = new Vector();
        for (int i = 0; i < userListContainer.getComponentCount(); i++) {
            NickLabel label = getUserLabel(i);
            if (label != null && label.isSelected()) {
                selected.addElement(label.getNick());
            }
        }

        return selected;
    }

    /**
     * Joins the nicks with ', ' and puts ' und ' before the last one, each nick in blue: a, b, c
     * gives 'a, b und c'. StringTable entry 113 opens the HTML. An empty list gives EMPTY_STRING,
     * which clears the label.
     */
    private final String buildNickListHtml(Vector nicks, String previous) {
        try {
            if (nicks.size() == 0) {
                return EMPTY_STRING;
            }
            StringBuffer buffer = new StringBuffer(StringTable.get(113));
            for (int i = 0; i < nicks.size(); i++) {
                if (i > 0) {
                    buffer.append(i + 1 < nicks.size() ? ", " : " und ");
                }
                buffer.append("<font color=blue>").append(escapeHtml(nicks.elementAt(i).toString())).append("</font>");
            }

            buffer.append("</html>");
            return buffer.toString();
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Only '<' is escaped.
     */
    public static String escapeHtml(String text) {
        try {
            return TextPanel.replaceNoLoop(text, "<", "&lt;");
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * bar = 51 - (percent + 1) / 2, so 100 gives 1 and 0 gives 51. Values from 6 to 44 are changed
     * by (bar | 3) ^ 1, which leaves them at 2 modulo 4: 60 percent gives 21, then 23, then 22. Up
     * to 50 percent the text uses the 'W' style with a wider lead, and values below 10 get two
     * extra spaces.
     */
    private final String createPercentBar(int percent) {
        try {
            int bar = 51 - (percent + 1) / 2;
            if (bar > 5 && bar < 45) {
                bar = (bar | 3) ^ 1;
            }
            return "°>search/bar_" + bar + "...w_1.my_1.gif<" + (percent <= 50 ? 'W' : 'D') + "10°"
                    + (percent <= 50 ? "         " : " ") + (percent >= 10 ? "" : "  ") + percent + "%°r°";
        } catch (SearchFrameException e) {
            return null;
        }
    }

    public void addToHistory(String text) {
    }

    public void dispose() {
        disposeWindows();
    }

    public Font getCurrentFont() {
        try {
            return UiHelper.createFont(false, false, 13);
        } catch (SearchFrameException e) {
            return null;
        }
    }

    public TextPanel getTextPanel() {
        return getChatPanel();
    }

    /**
     * Sends msg as a command through the flood guard; wall and html are ignored.
     */
    public boolean handleMsg(String msg, boolean wall, boolean html) {
        try {
            sendCommand(msg);
            return true;
        } catch (SearchFrameException e) {
            return false;
        }
    }

    public boolean isOffline() {
        return false;
    }

    public void markNick(String nick) {
        try {
            NickLabel.toggleSelectionOf(getUserLabel(indexOfNick(nick)));
        } catch (SearchFrameException e) {
            return;
        }
    }

    public void pasteTextInTextField(String text, boolean cycleMode, boolean multiNickMode, boolean encrypt) {
        try {
            pasteTextInTextField(text);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Inserts at the caret, with a leading space unless the caret is at 0: with 'hi' and the caret
     * at 2, pasting 'x' gives 'hi x' and moves the caret to 4.
     */
    public void pasteTextInTextField(String text) {
        JTextField field = (JTextField) findComponent(MESSAGE_FIELD_KEY);
        int caretPosition = field.getCaretPosition();
        String current = field.getText();
        if (caretPosition > 0) {
            text = " " + text;
        }
        field.setText(current.substring(0, caretPosition) + text + current.substring(caretPosition));
        field.setCaretPosition(caretPosition + text.length());
    }

    public void show() {
        if (mainFrame != null) {
            mainFrame.show();
        }
    }

    /**
     * Reads every setting into a SEARCH_REQUEST_PARAMETERS protocol. Ages that do not parse fall
     * back to 16 and 25, combo boxes send their selected index, and each checked box adds one
     * constant to its array key.
     */
    public Protocol buildSearchRequest() {
        try {
            Protocol request = groupChat.protocol.newProtocol("SEARCH_REQUEST_PARAMETERS");
            request.setByte("AGE_FROM", (byte) getNumericValue("ageFrom", 16));
            request.setByte("AGE_TO", (byte) getNumericValue("ageTo", 25));
            request.setByte("GENDER", (byte) getNumericValue("gender", 0));
            addConstantIfChecked(request, "forTalk", "SEARCH_REASON", "TALKING");
            addConstantIfChecked(request, "forFriendship", "SEARCH_REASON", "FRIENDSHIP");
            addConstantIfChecked(request, "forFlirt", "SEARCH_REASON", "FLIRT");
            addConstantIfChecked(request, "forMeet", "SEARCH_REASON", "MEETING");
            addConstantIfChecked(request, "forMarry", "SEARCH_REASON", "MARIAGE");
            addConstantIfChecked(request, "forCS", "SEARCH_REASON", "EROTIC_TALKING");
            addSearchTags(request, "SEARCH_TAG", getFieldText(TAGS_KEY));
            addConstantIfChecked(request, "showOnlyFoto", "SEARCH_OPTION", "ONLY_WITH_FOTO");
            addConstantIfChecked(request, "preferSingles", "SEARCH_OPTION", "PREFER_SINGLES");
            request.setByte("SHOW_MEMBERS_NEAR_ME", (byte) getNumericValue("nearMembers", 0));
            request.setByte("SHOW_NEW_MEMBERS", (byte) getNumericValue("newMembers", 0));
            request.setByte("SEXUAL_ORIENTATION", (byte) getNumericValue("wantedSex", 0));
            addConstantIfChecked(request, "foundIfStammi", "OTHERS_FIND_ME_WHEN", "THEY_ARE_LONGTERM_MEMBERS");
            addConstantIfChecked(request, "foundIfCrossMatch", "OTHERS_FIND_ME_WHEN", "THEY_MATCH_MY_SEARCH_CRITERIA");
            addConstantIfChecked(request, "foundIfSearching", "OTHERS_FIND_ME_WHEN",
                    "ONLY_WHILE_I_AM_IN_SEARCH_CHANNEL");
            addConstantIfChecked(request, "foundNever", "OTHERS_FIND_ME_WHEN", "NEVER");
            addConstantIfChecked(request, "foundOften", "OTHERS_FIND_ME_WHEN", "OFTEN");
            return request;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Each token uses up one of the 20 turns even when it is dropped, so a tag of 30 or more
     * characters still counts. Kept tags are lowercased and stripped to a-z, ä, ö, ü, digits and
     * spaces: ' Rock-Musik' becomes 'rockmusik'.
     */
    private final void addSearchTags(Protocol protocol, String key, String tags) {
        int remaining = MAX_SEARCH_TAGS;
        StringTokenizer tokenizer = new StringTokenizer(tags, ",");
        while (remaining-- > 0 && tokenizer.hasMoreTokens()) {
            String tag = tokenizer.nextToken().trim().toLowerCase();
            if (tag.length() < MAX_TAG_LENGTH) {
                protocol.addToArray(key, tag.replaceAll("[^a-z\u00fc\u00f6\u00e40-9 ]", ""));
            }
        }
    }

    /**
     * The ordinal of the protocol constant is added only when the named box is checked.
     */
    private final void addConstantIfChecked(Protocol protocol, String fieldName, String key, String constant) {
        if (isChecked(fieldName, false)) {
            protocol.addToArray(key, groupChat.protocol.getConstOrdinal(key, constant));
        }
    }

    /**
     * Combo boxes and Choices give their selected index. Other fields are parsed after removing
     * every non-digit, so ' 18 ' gives 18, and an empty text or one without digits gives the
     * fallback.
     */
    private final int getNumericValue(String name, int fallback) {
        Component component = findComponent(name);
        if (component instanceof JComboBox) {
            return ((JComboBox) component).getSelectedIndex();
        }
        if (component instanceof Choice) {
            return ((Choice) component).getSelectedIndex();
        }
        try {
            return Integer.parseInt(getFieldText(name).replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A field that is not a checkbox counts as checked when its text parses as true.
     */
    private final boolean isChecked(String name, boolean flag) {
        try {
            Component component = findComponent(name);
            if (component instanceof JCheckBox) {
                return ((JCheckBox) component).isSelected();
            }
            return Boolean.parseBoolean(getFieldText(name));
        } catch (SearchFrameException e) {
            return false;
        }
    }

    /**
     * A text field showing the tags placeholder reads as empty; an unknown name is logged and
     * gives an empty string.
     */
    public final String getFieldText(String name) {
        try {
            Component component = findComponent(name);
            if (component instanceof JTextComponent) {
                String text = ((JTextComponent) component).getText();
                if (text.equals(TAGS_HINT)) {
                    text = "";
                }
                return text;
            }
            if (component instanceof TextComponent) {
                return ((TextComponent) component).getText();
            }
            System.out.println("Missing component " + name + " / " + component);
        } catch (SearchFrameException e) {
            return null;
        }
        return "";
    }

    /**
     * Fills every control from stored parameters, covering the same fields that buildSearchRequest
     * reads, and then starts a search, which the cooldown may drop.
     */
    public void loadSearchParameters(Protocol protocol) {
        try {
            // The age fields are text fields, so setComboIndex writes the number into them as
            // text.
            setComboIndex("ageFrom", protocol.getByte("AGE_FROM"));
            setComboIndex("ageTo", protocol.getByte("AGE_TO"));
            setComboIndex("gender", protocol.getConstAsOrdinal("GENDER"));
            Vector reasons = protocol.getArray("SEARCH_REASON");
            setCheckboxValue("forTalk", reasons.contains(groupChat.protocol.getConstOrdinal("SEARCH_REASON",
                    "TALKING")));
            setCheckboxValue("forFriendship", reasons.contains(groupChat.protocol.getConstOrdinal(
                    "SEARCH_REASON", "FRIENDSHIP")));
            setCheckboxValue("forFlirt", reasons.contains(groupChat.protocol.getConstOrdinal("SEARCH_REASON",
                    "FLIRT")));
            setCheckboxValue("forMeet", reasons.contains(groupChat.protocol.getConstOrdinal("SEARCH_REASON",
                    "MEETING")));
            setCheckboxValue("forMarry", reasons.contains(groupChat.protocol.getConstOrdinal("SEARCH_REASON",
                    "MARIAGE")));
            setCheckboxValue("forCS", reasons.contains(groupChat.protocol.getConstOrdinal("SEARCH_REASON",
                    "EROTIC_TALKING")));
            setFieldText(TAGS_KEY, joinTags(protocol.getArray("SEARCH_TAG")));
            Vector options = protocol.getArray("SEARCH_OPTION");
            setCheckboxValue("showOnlyFoto", options.contains(groupChat.protocol.getConstOrdinal("SEARCH_OPTION",
                    "ONLY_WITH_FOTO")));
            setCheckboxValue("preferSingles", options.contains(groupChat.protocol.getConstOrdinal("SEARCH_OPTION",
                    "PREFER_SINGLES")));
            setComboIndex("nearMembers", protocol.getConstAsOrdinal("SHOW_MEMBERS_NEAR_ME"));
            setComboIndex("newMembers", protocol.getConstAsOrdinal("SHOW_NEW_MEMBERS"));
            setComboIndex("wantedSex", protocol.getConstAsOrdinal("SEXUAL_ORIENTATION"));
            Vector findMe = protocol.getArray("OTHERS_FIND_ME_WHEN");
            setCheckboxValue("foundIfStammi", findMe.contains(groupChat.protocol.getConstOrdinal("OTHERS_FIND_ME_WHEN",
                    "THEY_ARE_LONGTERM_MEMBERS")));
            setCheckboxValue("foundIfCrossMatch", findMe.contains(groupChat.protocol.getConstOrdinal(
                    "OTHERS_FIND_ME_WHEN", "THEY_MATCH_MY_SEARCH_CRITERIA")));
            setCheckboxValue("foundIfSearching", findMe.contains(groupChat.protocol.getConstOrdinal(
                    "OTHERS_FIND_ME_WHEN", "ONLY_WHILE_I_AM_IN_SEARCH_CHANNEL")));
            setCheckboxValue("foundNever", findMe.contains(groupChat.protocol.getConstOrdinal(
                    "OTHERS_FIND_ME_WHEN", "NEVER")));
            setCheckboxValue("foundOften", findMe.contains(groupChat.protocol.getConstOrdinal(
                    "OTHERS_FIND_ME_WHEN", "OFTEN")));
            runSearch();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Joins with ', ', and gives an empty string for an empty vector.
     */
    private final String joinTags(Vector tags) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tags.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(tags.elementAt(i));
        }

        return buffer.toString();
    }

    private final void setCheckboxValue(String name, boolean selected) {
        Component component = findComponent(name);
        if (component instanceof JCheckBox) {
            ((JCheckBox) component).setSelected(selected);
        } else {
            setFieldText(name, selected ? "true" : "false");
        }
    }

    /**
     * A field that is not a combo box gets the index written as text.
     */
    private final void setComboIndex(String name, int index) {
        try {
            Component component = findComponent(name);
            if (component instanceof JComboBox) {
                ((JComboBox) component).setSelectedIndex(index);
            } else {
                setFieldText(name, String.valueOf(index));
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Blank text for the tags field is replaced by the placeholder before it is shown.
     */
    public final void setFieldText(String name, String text) {
        try {
            Component component = findComponent(name);
            if (component instanceof JTextComponent) {
                String value = normalizeTagText(name, text);
                ((JTextComponent) component).setText(String.valueOf(value));
            } else if (component instanceof TextComponent) {
                ((TextComponent) component).setText(String.valueOf(text));
            } else {
                GroupChat.out("Missing component " + name + " / " + component + " = " + text);
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    private final String normalizeTagText(String name, String text) {
        try {
            if (name.equals(TAGS_KEY) && text.trim().length() == 0) {
                text = TAGS_HINT;
            }
            return text;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * Stores a batch of results at their absolute positions: with 20 stored and start 40,
     * positions 20 to 39 are padded with null and the new results fill 40 onward. The vector
     * passed in is emptied as it is read.
     */
    public void addSearchResults(int start, Vector results, int total) {
        try {
            searchResultTotal = total;
            GroupChat.out("Search: total = " + total);
            while (start > searchResults.size()) {
                searchResults.add(null);
            }
            while (results.size() > 0) {
                if (start < searchResults.size()) {
                    searchResults.setElementAt(results.remove(0), start);
                } else {
                    searchResults.add(results.remove(0));
                }
                start++;
            }

            showSearchPage();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Shows the 20 positions of the current page, skipping unloaded nulls; a page with nothing
     * shown gets spacers. The frame is refreshed only while the results tab is the chosen one.
     */
    private final void showSearchPage() {
        clearSearchPanel();
        int shown = 0;
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = searchResultPage * PAGE_SIZE + slot;
            if (searchResults.size() > index) {
                Protocol protocol = (Protocol) searchResults.elementAt(index);
                if (protocol != null) {
                    addProtocolResult(protocol, searchResultsContainer, searchProtocols);
                    shown++;
                }
            }
        }

        if (shown == 0) {
            resetSearchResults();
        }
        updatePageButtons(false);
        if (!showingFriends) {
            UiHelper.refresh(mainFrame);
        }
    }

    private final void updatePageButtons(boolean friends) {
        try {
            if (friends) {
                updatePageBar(friendPager, JUMP_TO_FRIEND_PAGE_PREFIX, friendResultPage, friendResultTotal);
            } else {
                updatePageBar(searchPager, JUMP_TO_SEARCH_PAGE_PREFIX, searchResultPage, searchResultTotal);
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Rounds up to whole pages: 45 results give (45 + 19) / 20 = 3 pages.
     */
    private final void updatePageBar(GradientPanel pager, String key, int page, int total) {
        try {
            updatePagination(pager, key, (total + PAGE_SIZE - 1) / PAGE_SIZE, page);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Replaces the friends list with the given vector itself, which showFriendPage later sorts in
     * place.
     */
    public void setFriendResults(Vector friends) {
        try {
            friendResults = friends;
            friendResultTotal = friends.size();
            showFriendPage();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Sorts the whole list by nick before drawing the page, so friends inserted as they come
     * online land in order. A page with fewer than four cards is padded to four cells.
     */
    public void showFriendPage() {
        sortFriendResults();
        clearFriendResults();
        int shown = 0;
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            int index = friendResultPage * PAGE_SIZE + slot;
            if (friendResults.size() > index) {
                shown++;
                addProtocolResult((Protocol) friendResults.elementAt(index), friendResultsContainer, friendProtocols);
            }
        }

        if (shown < 4) {
            fillWithSpacers(friendResultsContainer, 4, 141);
        }
        updatePageButtons(true);
        if (showingFriends) {
            UiHelper.refresh(mainFrame);
        }
    }

    /**
     * Bubble sort by nick, ignoring case, repeated until a pass swaps nothing.
     */
    private final void sortFriendResults() {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < friendResults.size() - 1; i++) {
                int next = i + 1;
                Protocol current = (Protocol) friendResults.elementAt(i);
                Protocol following = (Protocol) friendResults.elementAt(next);
                if (current.getString("NICK").compareToIgnoreCase(following
                        .getString("NICK")) > 0) {
                    friendResults.set(next, current);
                    friendResults.set(i, following);
                    swapped = true;
                }
            }

        }
    }

    /**
     * Handles the message types this window knows and returns false for any other. For a search
     * result with CLEAR_OLD_RESULTS, the old results are dropped first, and an empty result opens
     * the settings tab with the no-results panel. An exception in that step is ignored, and the
     * results are still merged.
     */
    public boolean treat(Protocol protocol) {
        if (protocol.isType("SEARCH_RESULT")) {
            try {
                if (protocol.getBoolean("CLEAR_OLD_RESULTS")) {
                    clearSearchResults();
                    if (protocol.getArray("RESULT").size() == 0) {
                        noResultsPanel.setVisible(true);
                        handleClick(findComponent(SEARCH_FORM_TAB_KEY));
                    }
                }
            } catch (Exception ex) {
            }
            addSearchResults(protocol.getInt("RESULT_START_INDEX"),
                    protocol.getArray("RESULT"), protocol.getInt("ESTIMATED_RESULT_COUNT"));
        } else if (protocol.isType("FRIEND_RESULT")) {
            setFriendResults(protocol.getArray("RESULT"));
        } else if (protocol.isType("SEARCH_RESULTS_CHANGED_ONLINESTATUS")) {
            updateOnlineStatus(protocol.getArray("MINI_RESULT"));
        } else if (protocol.isType("FRIEND_RESULT_CHANGED_ONLINESTATUS")) {
            handleFriendOnlineUpdate(protocol.get("GONE_OFFLINE_NICKS").getArray(
                    "NICK"), protocol.get("CAME_ONLINE_RESULTS").getArray(
                            "RESULT"));
        } else if (protocol.isType("SHOW_TOP_SEARCH_TAGS")) {
            showTopTags(protocol.getArray("SEARCH_TAG"));
        } else {
            if (!protocol.isType("SHOW_MINIWHOIS")) {
                return false;
            }
            showMiniWhois(protocol.getString("NICK"), protocol.getString("WHOIS_CONTENT"),
                    protocol.contains("SEND_HI_OK") && protocol.getBoolean("SEND_HI_OK"));
        }
        return true;
    }

    private final void showTopTags(Vector tags) {
        try {
            new TopTagsFrame(this, tags);
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Each nick that came online loses its old entry and is inserted at the front, going backwards
     * so the batch keeps its order; nicks that went offline are removed. The total follows the new
     * size.
     */
    private final void handleFriendOnlineUpdate(Vector goneOffline, Vector cameOnline) {
        try {
            for (int i = cameOnline.size() - 1; i >= 0; i--) {
                Protocol protocol = (Protocol) cameOnline.elementAt(i);
                removeNickFromList(protocol.getString("NICK"), friendResults);
                friendResults.insertElementAt(protocol, 0);
            }

            for (int i = 0; i < goneOffline.size(); i++) {
                removeNickFromList((String) goneOffline.elementAt(i), friendResults);
            }

            friendResultTotal = friendResults.size();
            showFriendPage();
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Removes every entry with the nick, ignoring case, walking backwards so each removal leaves
     * the indexes still to be visited valid.
     */
    private final void removeNickFromList(String nick, Vector list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (((Protocol) list.elementAt(i)).getString("NICK").equalsIgnoreCase(nick)) {
                list.removeElementAt(i);
            }
        }

    }

    /**
     * Only the stored online flag changes; while the results tab is chosen, the page is redrawn
     * once for each update.
     */
    private final void updateOnlineStatus(Vector results) {
        try {
            for (int i = 0; i < results.size(); i++) {
                Protocol update = (Protocol) results.elementAt(i);
                Protocol match = findResultByNick(update.getString("NICK"), searchResults);
                if (match != null) {
                    match.setBoolean("IS_ONLINE", update.getBoolean("IS_ONLINE"));
                }
                if (!showingFriends) {
                    showSearchPage();
                }
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Skips the null positions of the sparse list and returns the first match, ignoring case.
     */
    private static Protocol findResultByNick(String nick, Vector list) {
        try {
            for (int i = 0; i < list.size(); i++) {
                Protocol protocol = (Protocol) list.elementAt(i);
                if (protocol != null && protocol.getString("NICK").equalsIgnoreCase(nick)) {
                    return protocol;
                }
            }
        } catch (SearchFrameException e) {
            return null;
        }
        return null;
    }

    @Override
    public String toString() {
        return channelName;
    }

    /**
     * Disabling shows StringTable entry 16 in a pink chat input, and enabling clears it on white.
     * Every registered object is switched; the 'switch-' arrays are not Components, so their cast
     * fails and the exception is ignored.
     */
    public void setEnabledAll(boolean enabled) {
        setFieldState((JTextField) findComponent(MESSAGE_FIELD_KEY), enabled);
        Enumeration keys = namesByComponent.keys();
        while (keys.hasMoreElements()) {
            try {
                ((Component) keys.nextElement()).setEnabled(enabled);
            } catch (Exception ex) {
            }
        }

        UiHelper.refresh(mainFrame);
        if (chatFrame != null) {
            UiHelper.refresh(chatFrame);
        }
    }

    private final void setFieldState(JTextField field, boolean enabled) {
        field.setText(enabled ? "" : StringTable.get(16));
        field.setBackground(enabled ? Color.white : PINK_COLOR);
    }

    /**
     * Finds the field's name. For an unregistered field, such as the mini-whois input, it cuts the
     * action command out of the source's toString, between ',command=' and the next comma. The
     * chat input uses the main history and the private-message fields the private one.
     */
    @Override
    public void keyPressed(KeyEvent event) {
        try {
            Object source = event.getSource();
            String name = (String) namesByComponent.get(source);
            if (name == null) {
                String sourceText = source.toString();
                int start = sourceText.indexOf(COMMAND_MARKER) + COMMAND_MARKER.length();
                int end = sourceText.indexOf(',', start + 1);
                if (start >= 0 && end > start) {
                    name = sourceText.substring(start, end);
                }
            }
            Object historyKey = null;
            if (MESSAGE_FIELD_KEY.equals(name)) {
                historyKey = messageKey;
            } else if (name != null && name.startsWith(PRIVATE_MESSAGE_ACTION)) {
                historyKey = privateMessageKey;
            }
            if (historyKey != null) {
                handleArrowKeys(historyKey, (JTextField) source, false, event);
            }
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Replaces the text before the caret with GroupFrame's completion from the given nicks and
     * puts the caret just after it.
     */
    private static void autoCompleteNick(JTextField field, String nicks[]) {
        try {
            int caretPosition = field.getCaretPosition();
            String text = field.getText();
            String before = text.substring(0, caretPosition);
            String after = text.substring(caretPosition);
            String completed = GroupFrame.appendAutoCompletion(nicks, before);
            field.setText(completed + after);
            field.setCaretPosition(completed.length());
        } catch (SearchFrameException e) {
            return;
        }
    }

    /**
     * Up and Down walk groupChat's history under key and keep the caret where it was, unless the
     * text became shorter. Shift+Tab or Escape completes a nick. Tab moves to the previous
     * distinct conversation in recentMessages. If all of its nicks are in the user list they are
     * selected and any '/x nick:' prefix is removed; otherwise a prefix is written, '/m ' for
     * special-word entries and '/p ' for the rest, and those nicks are highlighted.
     */
    private final void handleArrowKeys(Object key, JTextField field, boolean store, KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean shiftDown = event.isShiftDown();
        boolean isUp = keyCode == KeyEvent.VK_UP;
        boolean isDown = keyCode == KeyEvent.VK_DOWN;
        boolean isTab = keyCode == KeyEvent.VK_TAB;
        boolean isEscape = keyCode == KeyEvent.VK_ESCAPE;
        if (isUp || isDown) {
            int caretPosition = field.getCaretPosition();
            String text = groupChat.useTextHistory(key, store, isUp, field.getText());
            field.setText(text);
            field.setCaretPosition(caretPosition > text.length() ? text.length() : caretPosition);
        } else if (shiftDown && isTab || isEscape) {
            autoCompleteNick(field, getChatNicks());
        } else if (isTab && recentMessages.size() > 0) {
            int index = findHistoryIndex(historyIndex);
            // Nothing changes when the search comes back to the current index.
            if (index != historyIndex) {
                historyIndex = index;
                String message[] = null;
                if (index >= 0) {
                    message = (String[]) recentMessages.elementAt(index);
                }
                JTextField messageField = (JTextField) findComponent(MESSAGE_FIELD_KEY);
                Object normalizedNicklistAsVector = groupChat.getNormalizedNicklistAsVector(message[0], message[1]);
                if (selectNicks(message == null ? null : normalizedNicklistAsVector)) {
                    insertNickPrefix(EMPTY_STRING, messageField);
                } else {
                    String normalizedNicklist = groupChat.getNormalizedNicklist(message[0], message[1]);
                    insertNickPrefix((message[1] == EMPTY_STRING ? "/m " : "/p ") + normalizedNicklist + ":",
                            messageField);
                    Hashtable highlightIds = new Hashtable();
                    if (normalizedNicklistAsVector instanceof Vector) {
                        Vector nicks = (Vector) normalizedNicklistAsVector;
                        for (int i = 0; i < nicks.size(); i++) {
                            highlightIds.put(new Integer(nicks.elementAt(i).hashCode()), Boolean.TRUE);
                        }

                    } else {
                        highlightIds.put(new Integer(normalizedNicklistAsVector.hashCode()), Boolean.TRUE);
                    }
                    getChatPanel().setHighlightIDs(highlightIds);
                }
            }
        }
    }

    /**
     * Strips a leading '/command nick:' part from the trimmed text and puts prefix in front,
     * moving the caret along: '/p nick1:hello' with the caret at 14 becomes 'hello' with the caret
     * at 5.
     */
    private final void insertNickPrefix(String prefix, JTextField field) {
        String text = field.getText().trim();
        int caretPosition = field.getCaretPosition();
        int colon = text.indexOf(':');
        if (colon >= 0 && text.startsWith("/")) {
            caretPosition = Math.max(caretPosition - colon - 1, 0);
            text = text.substring(colon + 1);
        }
        field.setText(prefix + text);
        field.setCaretPosition(caretPosition + prefix.length());
    }

    /**
     * The completion candidates are the listed nicks plus every sender in the history, without
     * duplicates and in no set order.
     */
    private final String[] getChatNicks() {
        HashSet nicks = new HashSet();
        for (int i = 0; i < userListContainer.getComponentCount(); i++) {
            NickLabel label = getUserLabel(i);
            if (label != null) {
                nicks.add(label.getNick());
            }
        }

        for (int i = 0; i < recentMessages.size(); i++) {
            nicks.add(((String[]) recentMessages.get(i))[0]);
        }

        return (String[]) nicks.toArray(new String[nicks.size()]);
    }

    /**
     * For a list, the first nick is selected exclusively and the rest are added to it; the result
     * is true only if every nick was found.
     */
    private final boolean selectNicks(Object nicks) {
        try {
            if (nicks instanceof Vector) {
                Vector list = (Vector) nicks;
                boolean all = true;
                for (int i = 0; i < list.size(); i++) {
                    all &= selectNick((String) list.elementAt(i), i == 0);
                }

                return all;
            } else {
                return selectNick((String) nicks, true);
            }
        } catch (SearchFrameException e) {
            return false;
        }
    }

    /**
     * With exclusive true, every listed label is set to whether it matches, which makes the
     * selection exclusive; a null nick clears all. Otherwise only the matching label is selected.
     * Returns whether any label matched.
     */
    private final boolean selectNick(String nick, boolean exclusive) {
        boolean anySelected = false;
        for (int i = 0; i < userListContainer.getComponentCount(); i++) {
            NickLabel label = getUserLabel(i);
            if (label != null) {
                boolean matches = nick != null && label.getNick().equalsIgnoreCase(nick);
                if (exclusive || matches) {
                    label.setSelected(matches);
                }
                anySelected |= matches;
            }
        }

        return anySelected;
    }

    /**
     * Steps backwards from start, wrapping once from index 0 to the newest entry. It stops at the
     * first entry whose normalized nick list is neither the own nick nor a butler and that either
     * was not among the entries from start onward or comes after the wrap. Coming back to start
     * returns start. With start -1 the scan runs from the newest entry down and ends at -1 without
     * wrapping, so -1 means nothing was found.
     */
    private final int findHistoryIndex(int start) {
        try {
            int index = start;
            int size = recentMessages.size();
            if (index < 0) {
                index = size;
            }
            Hashtable seenNicks = new Hashtable();
            for (int i = index; i < size; i++) {
                String message[] = (String[]) recentMessages.elementAt(i);
                seenNicks.put(groupChat.getNormalizedNicklist(message[0], message[1]), this);
            }

            boolean wrapped = false;
            for (index--; index != start; index--) {
                if (index < 0) {
                    index = size - 1;
                    wrapped = true;
                }
                String message[] = (String[]) recentMessages.elementAt(index);
                String normalizedNicklist = groupChat.getNormalizedNicklist(message[0], message[1]);
                if (!isSelfOrButler(normalizedNicklist) && (wrapped || !seenNicks.containsKey(normalizedNicklist))) {
                    break;
                }
            }
            return index;
        } catch (SearchFrameException e) {
            return 0;
        }
    }

    /**
     * findHistoryIndex also passes whole normalized nick lists here, and these are compared as one
     * string.
     */
    private final boolean isSelfOrButler(String nick) {
        return nick.equalsIgnoreCase(groupChat.getNick()) || groupChat.isButler(nick);
    }

    /**
     * The age fields keep only their last two digits, so typing '1a23' leaves '23'. Every key
     * release is also passed to groupChat for function-key actions.
     */
    @Override
    public void keyReleased(KeyEvent event) {
        Object source = event.getSource();
        String name = (String) namesByComponent.get(source);
        if ("ageFrom".equals(name) || "ageTo".equals(name)) {
            JTextField field = (JTextField) source;
            String text = field.getText();
            String digits = text.replaceAll("[^0-9]+", "");
            int length = digits.length();
            if (length > 2) {
                digits = digits.substring(length - 2, length);
            }
            if (!digits.equals(text)) {
                event.consume();
                field.setText(digits);
            }
        }
        groupChat.doFunctionKeyActions(this, event.getKeyCode(), event.getModifiersEx());
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    /**
     * Returns both frames; either may be null after disposal.
     */
    public Vector getAllFrames() {
        try {
            Vector frames = new Vector();
            frames.addElement(mainFrame);
            frames.addElement(chatFrame);
            return frames;
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * page is zero-based and is raised by one first. Pages 1 to 11 list 20 links, up to 17 list
     * 18, up to 93 list 17, up to 98 list 16, up to 101 list 15, up to 106 list 14, and later
     * pages 13. The initial page -1 gives 20.
     */
    private final int getPageGroupSize(int page) {
        try {
            return ++page <= 11 ? 20 : page <= 17 ? 18 : page <= 93 ? 17 : page <= 98 ? 16 : page <= 101 ? 15 : page <= 106 ? 14 : 13;
        } catch (SearchFrameException e) {
            return 0;
        }
    }

    public void addLastNick(String nick, int channel) {
        try {
            GroupChat.addLastNick(lastNicks, lastNickTimes, nick, channel);
        } catch (SearchFrameException e) {
            return;
        }
    }

    public String getLastNick(int channel, long interval) {
        try {
            return GroupChat.getLastNick(lastNicks, lastNickTimes, channel, interval);
        } catch (SearchFrameException e) {
            return null;
        }
    }

    public boolean updateAnimation() {
        return false;
    }

    /**
     * Opens a fixed-size frame, 500 by 470, with the whois text, a message field and buttons. The
     * field and the send button carry 'privmessageto' plus the nick as their action command, which
     * actionPerformed and keyPressed read. The Hi button appears only when sendHi is set.
     */
    public void showMiniWhois(String nick, String whoisText, boolean sendHi) {
        JFrame frame = new TitledFrame("MiniWhois: " + nick);
        InstantWhoisTargetPanel frameContent = new InstantWhoisTargetPanel(this);
        frame.setSize(new Dimension(500, 470));
        frame.setResizable(false);
        TransLabel label = new TransLabel("Mini-Whois von " + nick);
        label.setFont(UiHelper.createFont(true, false, 18));
        label.setBackground(PALE_BLUE_COLOR);
        label.setFadeout(256, 172);
        TextPanel whoisPanel = new TextPanel(groupChat, 50, 500, true, true, false);
        whoisPanel.print(whoisText, true, false);
        whoisPanel.setBackgroundColor(UiHelper.parseHexColor("cfcdfc"));
        whoisPanel.setBackgroundImage("a3a0f9.gif-", null, 9);
        whoisPanel.STANDARDFONTSIZE = 12;
        GradientPanel whoisPadded = createPaddedPanel(whoisPanel, 5, 0, 5, 0);
        JTextField field = new JTextField();
        field.setFont(UiHelper.createFont(false, false, 16));
        field.setActionCommand(PRIVATE_MESSAGE_ACTION + nick);
        field.addActionListener(this);
        addListeners(field);
        TextPanel hintPanel = new TextPanel(groupChat, 10, 20, true, true, false);
        hintPanel.disallowScrollbar();
        hintPanel.print("°16°Deine Nachricht an _°BB°" + GroupChat.makeClickable(nick, false, "w", "w"));
        hintPanel.forceSize(20, 25);
        hintPanel.setBackground(UiHelper.parseHexColor("d0cffc"));
        Container buttons = new GradientPanel();
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 16));
        GraphicalButton sendButton = GraphicalButton.getButton("Absenden");
        GraphicalButton closeButton = GraphicalButton.getButton("Schlie\u00dfen");
        sendButton.setActionCommand(PRIVATE_MESSAGE_ACTION + nick);
        closeButton.setActionCommand(CLOSE_FRAME_ACTION);
        buttons.add(sendButton);
        if (sendHi) {
            GraphicalButton hiButton = GraphicalButton.getButton(groupChat, "  Hi!  ");
            hiButton.setChatFunction(HI_SEND_PREFIX + nick, false, true);
            buttons.add(hiButton);
        }
        buttons.add(closeButton);
        sendButton.addActionListener(this);
        closeButton.addActionListener(this);
        Container miniContent = createBorderPanel(whoisPadded, label, null, createBorderPanel(field, hintPanel, null, buttons,
                null), null);
        miniContent.setBackground(TopTagsFrame.BACKGROUND_COLOR);
        GradientPanel miniPadded = createPaddedPanel(miniContent, 10, 10, 0, 10);
        miniPadded.setGradientColors(LIGHT_GRADIENT_COLORS);
        frame.setContentPane(frameContent);
        frame.add(miniPadded);
        groupChat.moveToUniquePosition(frame, true);
    }

    /**
     * Searches breadth-first from the component's top window and returns the first JTextField
     * among the children, or null if there is none.
     */
    public JTextField findTextField(Component component) {
        Frame window = findWindow(component);
        Vector queue = new Vector();
        queue.add(window);
        for (int i = 0; i < queue.size(); i++) {
            Component current = (Component) queue.get(i);
            if (current instanceof Container) {
                Container container = (Container) current;
                for (int j = 0; j < container.getComponentCount(); j++) {
                    Component child = container.getComponent(j);
                    queue.add(child);
                    if (child instanceof JTextField) {
                        return (JTextField) child;
                    }
                }
            }
        }

        return null;
    }

    public void init(Server server, Protocol protocol) {
    }

    /**
     * Climbs to the topmost parent and casts it to Frame.
     */
    private final Frame findWindow(Component component) {
        Container parent;
        for (parent = component.getParent(); parent.getParent() != null; parent = parent.getParent()) {
        }
        return (Frame) parent;
    }

    public void handleModuleCommand(String s, Protocol protocol) {
    }

    /**
     * A change of the sort Choice starts a new search, subject to the cooldown.
     */
    @Override
    public void itemStateChanged(ItemEvent event) {
        if (SORT_KEY.equals(namesByComponent.get(event.getSource()))) {
            runSearch();
        }
    }

    public boolean openIWhois(String nick) {
        return false;
    }

    public Color getNicklistBackgroundColor() {
        try {
            return getChatPanel().getBackground();
        } catch (SearchFrameException e) {
            return null;
        }
    }

    public Color getFontColor() {
        try {
            return getChatPanel().getStandardTextColor();
        } catch (SearchFrameException e) {
            return null;
        }
    }

    /**
     * The global CLOSE_ALL_WINDOWS event disposes this window just as closing its main frame does.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("CLOSE_ALL_WINDOWS".equals(event.getPropertyName())) {
            dispose();
        }
    }

    public boolean treatNew(Protocol protocol) {
        return false;
    }

    public Frame getFrame() {
        return mainFrame;
    }

    public static Font getBoldFont() {
        return BOLD_FONT;
    }

    /**
     * Used by NickLabel to select nicks, send commands and refresh pictures through its owner.
     */
    public static boolean selectNickFor(SearchWindow window, String nick, boolean exclusive) {
        try {
            return window.selectNick(nick, exclusive);
        } catch (SearchFrameException e) {
            return false;
        }
    }

    public static void sendCommandTo(SearchWindow window, String command) {
        try {
            window.sendCommand(command);
        } catch (SearchFrameException e) {
            return;
        }
    }

    public static void refreshPicturesOf(SearchWindow window) {
        window.refreshPictures();
    }

    /**
     * One entry of the user list: a label inside a bordered content panel, which also holds the
     * close icon at East while it is shown. Only the content panel is added to the grid, and the
     * owner's methods handle selection, removal and dragging.
     */
    private static class NickLabel extends JLabel implements MouseListener, MouseMotionListener {

        private static final Color HOVER_COLOR = new Color(236, 236, 186);
        private String nickname;
        private int textWidth = 0;
        /**
         * Caps the preferred width at 3 pixels, so the label's width follows its grid cell rather
         * than its text.
         */
        private int maxWidth = 3;
        private GradientPanel contentPanel;
        private SearchWindow owner;
        private JLabel closeIcon;
        private boolean dragged;
        private boolean selected;
        private ShadowBorder border;
        /**
         * Sent on a release with any button other than the left one.
         */
        private String whisperCommand;
        private Object userObject;

        public NickLabel(String nick, SearchWindow owner) {
            this.owner = owner;
            setFont(SearchWindow.getBoldFont());
            nickname = nick;
            whisperCommand = "/w " + nick;
            // Placeholder text until reshape fits the nickname to the real width.
            setText("...");
            setHorizontalTextPosition(LEFT);
            contentPanel = new GradientPanel();
            contentPanel.add("Center", this);
            contentPanel.setBorder(border = new ShadowBorder(7, 9, 7, 8).setStrength(0.2F));
            contentPanel.addMouseListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
            contentPanel.addMouseMotionListener(this);
        }

        public void setUser(Object user) {
            try {
                userObject = user;
            } catch (SearchFrameException e) {
                return;
            }
        }

        public Object getUser() {
            return userObject;
        }

        public Container getContainer() {
            return contentPanel;
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize() {
            try {
                Dimension preferred = super.getPreferredSize();
                preferred.width = preferred.width >= maxWidth ? maxWidth : preferred.width;
                return preferred;
            } catch (SearchFrameException e) {
                return null;
            }
        }

        /**
         * Whenever the width changes, the nickname is cut to fit width - 5 pixels, ending in
         * '...'.
         */
        @Override
        public void reshape(int x, int y, int width, int height) {
            if (width != textWidth) {
                textWidth = width;
                super.setText(TextHelper.truncate(nickname, width - 5, getFont(), "..."));
            }
            super.reshape(x, y, width, height);
        }

        public String getNick() {
            return nickname;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        }

        /**
         * Maps the event's screen point into the component's coordinates; a missing or hidden
         * component never contains it.
         */
        private final boolean isOverComponent(Component component, MouseEvent event) {
            try {
                if (component == null || !component.isShowing()) {
                    return false;
                }
                Point componentScreen = component.getLocationOnScreen();
                Point eventScreen = GroupChat.getLocationOnScreen(event);
                eventScreen.translate(-componentScreen.x, -componentScreen.y);
                return component.contains(eventScreen);
            } catch (SearchFrameException e) {
                return false;
            }
        }

        /**
         * A content panel with one child has no close icon yet, and gets one when the pointer is
         * over it. Once it has one, the pointer over the icon shows the large image, elsewhere on
         * the panel the small one, and leaving the panel removes the icon.
         */
        private final void updateCloseButton(MouseEvent event) {
            try {
                boolean overPanel = isOverComponent(contentPanel, event);
                boolean overClose = isOverComponent(closeIcon, event);

                if (contentPanel.getComponentCount() == 1) {
                    if (overPanel) {
                        addCloseButton();
                    }
                } else if (overPanel) {
                    owner.setImageIcon(closeIcon, overClose ? CLOSE_ICON_LARGE_FILE : CLOSE_ICON_SMALL_FILE);
                } else {
                    removeCloseButton();
                }
            } catch (SearchFrameException e) {
                return;
            }
        }

        /**
         * The close icon is child 1 of the content panel, after the label.
         */
        public void removeCloseButton() {
            if (closeIcon != null) {
                closeIcon = null;
                contentPanel.remove(1);
                UiHelper.refresh(contentPanel);
            }
        }

        public void addCloseButton() {
            if (closeIcon == null) {
                closeIcon = new JLabel();
                closeIcon.addMouseListener(this);
                contentPanel.add("East", owner.setImageIcon(closeIcon, CLOSE_ICON_SMALL_FILE));
                UiHelper.refresh(contentPanel);
            }
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            try {
                updateCloseButton(event);
            } catch (SearchFrameException e) {
                return;
            }
        }

        @Override
        public void mouseExited(MouseEvent event) {
            try {
                updateCloseButton(event);
            } catch (SearchFrameException e) {
                return;
            }
        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        /**
         * A release that ends a drag only clears the flag. Over the close icon the entry is
         * removed. A left click with Shift or Ctrl toggles this label, a plain left click selects
         * it alone, and any other button sends the whisper command.
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            try {
                if (dragged) {
                    dragged = false;
                } else if (isOverComponent(closeIcon, event)) {
                    owner.removeUserPanel(contentPanel);
                } else if ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                    if (event.isShiftDown() || event.isControlDown()) {
                        toggleSelection();
                    } else {
                        SearchWindow.selectNickFor(owner, getNick(), true);
                    }
                } else {
                    SearchWindow.sendCommandTo(owner, whisperCommand);
                }
            } catch (SearchFrameException e) {
                return;
            }
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean value) {
            if (isSelected() != value) {
                toggleSelection();
            }
        }

        /**
         * Selecting is refused while 5 labels are already selected, but deselecting always works.
         * Each change repaints the label and refreshes the owner's pictures, description and chat.
         */
        private final void toggleSelection() {
            if (isSelected() || owner.getSelectedCount() < 5) {
                selected = !selected;
                setBackground(selected ? HOVER_COLOR : null);
                setOpaque(selected);
                border.setBackground(selected ? HOVER_COLOR : null);
                contentPanel.repaint();
                SearchWindow.refreshPicturesOf(owner);
            }
        }

        /**
         * Swaps only once the pointer has left the panel, and marks the gesture as a drag so the
         * release is not taken as a click.
         */
        @Override
        public void mouseDragged(MouseEvent event) {
            if (!isOverComponent(contentPanel, event)) {
                owner.dragUser(contentPanel, event);
                dragged = true;
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
        }

        public NickLabel withMaxWidth(int width) {
            try {
                maxWidth = width;
                return this;
            } catch (SearchFrameException e) {
                return null;
            }
        }

        public static Color getHoverColor() {
            return HOVER_COLOR;
        }

        public static void toggleSelectionOf(NickLabel label) {
            label.toggleSelection();
        }
    }

    /**
     * A JComponent with a BorderLayout by default, which paints its gradient, when one is set,
     * across its whole size.
     */
    private static class GradientPanel extends JComponent {

        private Color gradientColors[];

        public GradientPanel() {
            this(new BorderLayout());
        }

        public GradientPanel(LayoutManager manager) {
            setLayout(manager);
        }

        /**
         * Returns itself, so construction and coloring can be chained.
         */
        public GradientPanel setGradientColors(Color colors[]) {
            try {
                gradientColors = colors;
                return this;
            } catch (SearchFrameException e) {
                return null;
            }
        }

        /**
         * The gradient is drawn first, so the children paint over it.
         */
        @Override
        public void paint(Graphics graphics) {
            if (gradientColors != null) {
                Rectangle bounds = getBounds();
                TextPanel.drawMultiColorTrendRect(graphics, 0, 0, bounds.width, bounds.height, gradientColors);
            }
            super.paint(graphics);
        }
    }

}
