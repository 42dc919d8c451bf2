/*
 * Builds a non-resizable window that lists the given tag strings as numbered entries in a
 * TextPanel, above a text field that gathers chosen tags and OK and Cancel buttons. The
 * constructor builds the frame first, because populateTags prints into the textPanel that
 * buildFrame creates. pasteTextInTextField appends tags to the field, and OK writes the field back
 * to the owning SearchWindow under TAGS_KEY. As a PrivateFrameParent, it answers most callbacks
 * with constants or empty bodies and delegates the font, colours and channel name.
 */
package unnamed;

import base.GraphicalButton;
import base.PrivateFrameParent;
import base.TextPanel;
import base.TransLabel;
import base.module.Protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import search.SearchTagFrameException;

/**
 * Fenster zum Hinzufügen von Tags aus den beliebtesten Tags.
 * 
 */
public class TopTagsFrame implements PrivateFrameParent, ActionListener {
	/**
	 * Fixed TextPanel size, while COLUMNS sets how many tag columns populateTags lays out.
	 */
	private static final int WIDTH = 720, HEIGHT = 540;
	private static final int FONT_SIZE = 12;
	private static final int COLUMNS = 4;

	public static final Color BACKGROUND_COLOR = new Color(219, 219, 255);

	private JFrame frame;
	/**
	 * Elements are cast to String, and their order decides the one-based numbering.
	 */
	private final Vector tags;
	private final SearchWindow owner;
	private TextPanel textPanel;
	private JTextField tagField;
	private GraphicalButton okButton, cancelButton;

	public TopTagsFrame(SearchWindow owner, Vector tags) {
		super();
		this.owner = owner;
		this.tags = tags;
		// The order matters: populateTags prints into textPanel, which exists only after
		// buildFrame runs.
		buildFrame();
		populateTags();
	}

	private final void buildFrame() {
		try {
			// Becomes the content pane and receives InstantWhois components for this window, with
			// this object as their PrivateFrameParent.
			InstantWhoisTargetPanel instantWhoisTarget = new InstantWhoisTargetPanel(this); 
			frame=new TitledFrame("Beliebteste Tags");
						
			textPanel = new TextPanel(owner.groupChat, 500, 2000, true, true, false);
			textPanel.setInstantWhoisTarget(instantWhoisTarget);
			textPanel.setParentWindow(frame, this);
			textPanel.forceSize(WIDTH, HEIGHT);
			textPanel.setBackgroundColor(UiHelper.parseHexColor("cfcdfc"));
			textPanel.setBackgroundImage("9e9cfb.gif-", null, 9);
			
			Container tagFieldContainer = new Container();
			tagFieldContainer.setLayout(new BorderLayout());
			// The field starts with the owner's current tag text, so new picks extend it rather
			// than replace it.
			tagField = new JTextField(owner.getFieldText(SearchWindow.TAGS_KEY));
			tagFieldContainer.add(BorderLayout.WEST, new TransLabel("   Ausgewählte Tags: "));
			tagFieldContainer.add(BorderLayout.CENTER, tagField);
			tagFieldContainer.add(BorderLayout.EAST, new TransLabel("   "));
			
			Container buttonContainer = new Container();
			buttonContainer.setLayout(new FlowLayout());
			buttonContainer.setBackground(BACKGROUND_COLOR);
			okButton = GraphicalButton.getButton("Übernehmen");
			cancelButton = GraphicalButton.getButton("Abbrechen");
			buttonContainer.add(okButton);
			buttonContainer.add(cancelButton);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			JPanel internalPanel = new JPanel();
			internalPanel.setBackground(BACKGROUND_COLOR);
			internalPanel.setLayout(new BorderLayout(0, 5));
			internalPanel.add(BorderLayout.NORTH, textPanel);
			internalPanel.add(BorderLayout.CENTER, tagFieldContainer);
			internalPanel.add(BorderLayout.SOUTH, buttonContainer);
			
			frame.setResizable(false);
			// Closing frees the frame without exiting.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setContentPane(instantWhoisTarget);
			frame.add("Center", internalPanel);
			frame.pack();
			frame.show();
			
			// Fenster über dem Elternfenster zentrieren
			Point parentPosition = owner.mainFrame.getLocationOnScreen();
			// getLocationOnScreen on the owner's main frame needs that frame to be showing; for
			// example, a parent at (100, 50) sized 1000x800 and this frame at 740x640 give (230,
			// 130), and a larger frame would get a smaller or negative offset.
			Dimension parentSize = owner.mainFrame.getSize();
			Dimension frameSize = frame.getSize();
			parentPosition.x += (parentSize.width - frameSize.width) / 2;
			parentPosition.y += (parentSize.height - frameSize.height) / 2;
			frame.move(parentPosition.x, parentPosition.y);
		}
		catch(SearchTagFrameException e) {}
	}

	private final void populateTags() {
		StringBuffer buffer = new StringBuffer("°3° #°18°_Top 100 Tags##°12°Klick auf einzelne Worte, um sie hinzuzufügen.##");
		int lineCount = (tags.size() + COLUMNS - 1) / COLUMNS;
		for (int line = 0; line < lineCount; line++) {
			for (int col = 0; col < COLUMNS; col++) {
				int index = line + col * lineCount;
				if (index < tags.size())
					appendTag(buffer, index);
				// The markers after columns 0 to 3 carry 25, 50, 75 and, through % 100, 0, which
				// is padded to two digits as 00.
				int width = (col + 1) * 100 / COLUMNS % 100;
				buffer.append("°%").append(width < 10 ? "0" : "").append(width).append('°');
			}
			buffer.append("°2°# #°12°");
		}
		textPanel.print(buffer.toString(), true, false);
	}

	@Override
    public String getChannelName() {
		try {
			return owner.getChannelName();
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	private final void appendTag(StringBuffer buffer, int i) {
		int index = i + 1;
		String tag = (String)tags.elementAt(i);
		// Numbers below 10 are padded with four spaces and those below 100 with two, so entries up
		// to 999 line up.
		buffer.append(index < 10 ? "    " : index < 100 ? "  " : "").append(index).append(".   ").append(formatTag(tag));
	}

	private final String formatTag(String text) {
		try {
			// The visible label is truncated to 130 with ... appended, while the full tag follows
			// /autotype, so the text passed on is never cut.
			String label = TextHelper.truncate(text, 130, UiHelper.createFont(true, false, FONT_SIZE), "...");
			return "°BB>_h" + label + "|/autotype " + text + "<°°°";
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	@Override
    public void addToHistory(String command) {}

	@Override
    public void dispose() {}

	@Override
    public Font getCurrentFont() {
		try {
			// Returns the same font that formatTag uses to measure labels.
			return UiHelper.createFont(true, false, FONT_SIZE);
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	@Override
    public TextPanel getTextPanel() {
		return textPanel;
	}

	@Override
    public Color getNicklistBackgroundColor() {
		try {
			return textPanel.getBackground();
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	@Override
    public Color getFontColor() {
		try {
			return textPanel.getStandardTextColor();
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	@Override
    public boolean handleMsg(String msg, boolean wall, boolean html) {
		return false;
	}

	@Override
    public boolean isOffline() {
		return false;
	}

	@Override
    public void markNick(String nick) {}

	@Override
    public void pasteTextInTextField(String text, boolean cycleMode, boolean multiNickMode, boolean encrypt) {
		try {
			// The mode flags are ignored, and every paste goes through the single-argument
			// version.
			pasteTextInTextField(text);
		}
		catch(SearchTagFrameException e) {}
	}

	@Override
    public void pasteTextInTextField(String text) {
		String oldText = tagField.getText();
		int oldLength = oldText.length();
		// The check is a substring match, so "java" is skipped if the field already holds
		// "javascript"; otherwise an empty field gets the tag alone and a filled one gets ", "
		// first, so "a" plus "b" gives "a, b".
		if (oldText.indexOf(text) < 0) {
			String newText = oldText + (oldLength > 0 ? ", " : "") + text;
			tagField.setText(newText);
			// The caret moves to the end so that typing continues after the new tag.
			tagField.setCaretPosition(newText.length());
		}
	}

	@Override
    public void moveFocusToTextField() {
		// Focus is routed only when the owner has a groupChat.
		if (owner.groupChat != null)
			owner.groupChat.registerForFocus(tagField);
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
    public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			// OK disposes first and then hands the field text to the owner; Cancel or closing the
			// window leaves the owner's field unchanged.
			frame.dispose();
			owner.setFieldText(SearchWindow.TAGS_KEY, tagField.getText());
		}
		else if (source == cancelButton)
			frame.dispose();
	}

	@Override
    public boolean updateAnimation() {
		return false;
	}

	@Override
    public Vector getAllFrames() {
		try {
			Vector result = new Vector();
			// A fresh one-element Vector is built on each call, holding this window's frame.
			result.addElement(frame);
			return result;
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	@Override
    public void addLastNick(String name, int gender) {}

	@Override
    public String getLastNick(int startOffset, long interval) {
		try {
			throw new RuntimeException();
		}
		catch(SearchTagFrameException e) {}
		return null;
	}

	@Override
    public void handleModuleCommand(String channelName, Protocol protocol) {
		try {
			throw new RuntimeException();
		}
		catch(SearchTagFrameException e) {}
	}

	@Override
    public boolean openIWhois(String nickname) {
		return false;
	}

	@Override
    public boolean treatNew(Protocol protocol) {
		return false;
	}

	@Override
    public Frame getFrame() {
		return frame;
	}
}
