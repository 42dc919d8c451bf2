/*
 * Defines what the client core and a text panel may call on a chat window. A panel sends a "/"
 * link command to handleMsg when GroupChat.visitMe does not take it. Other link commands reach the
 * window as an action event, if it listens.
 */
package base;

import base.module.Protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.util.Vector;

/**
 * A window that the client core drives: its text panels hand their links and clicks to it.
 */
public interface PrivateFrameParent {
    String getChannelName();

    void addToHistory(String command);

    void dispose();

    Font getCurrentFont();

    TextPanel getTextPanel();

    Color getNicklistBackgroundColor();

    Color getFontColor();

    boolean handleMsg(String msg, boolean wall, boolean html);

    boolean isOffline();

    void markNick(String nick);

    void pasteTextInTextField(String text, boolean cycleMode, boolean multiNickMode, boolean encrypt);

    /**
     * GroupChat.visitMe calls this with the text after "/autotype ".
     */
    void pasteTextInTextField(String text);

    void moveFocusToTextField();

    boolean updateAnimation();

    Vector getAllFrames();

    void addLastNick(String name, int gender);

    String getLastNick(int startOffset, long interval);

    void handleModuleCommand(String channelName, Protocol protocol);

    boolean openIWhois(String nickname);

    boolean treatNew(Protocol protocol);

    Frame getFrame();
}
