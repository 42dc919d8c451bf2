package unnamed;

import base.module.Protocol;

import java.awt.event.ActionListener;

/**
 * The search window as the client core sees it: the core hands it the server's messages through
 * treat and the chat messages through actionPerformed.
 */
public interface MessageSink extends ActionListener {
    /**
     * Returns false when the window does not handle this type of message.
     */
    boolean treat(Protocol protocol);

    /**
     * Fills the search window's settings from the protocol.
     */
    void loadSearchParameters(Protocol protocol);

    /**
     * Switches the window's controls on or off together.
     */
    void setEnabledAll(boolean enabled);

    void show();
}
