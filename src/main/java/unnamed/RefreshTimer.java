package unnamed;

import base.GroupChat;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Lays out and repaints its targets again after a delay, on the Swing thread.
 */
public class RefreshTimer implements ActionListener {
    /**
     * Targets are only ever added, so every scheduled run refreshes all of them.
     */
    private final Vector targets = new Vector();

    /**
     * The timer needs nothing of the client.
     */
    public RefreshTimer(GroupChat groupChat, Component target, Component secondTarget) {
    }

    public void addTarget(Component target) {
        targets.addElement(target);
    }

    /**
     * Each call starts its own one-shot timer, so two calls give two refreshes. The Swing timer
     * fires on the event thread.
     */
    public void schedule(long delayMs) {
        Timer timer = new Timer((int) delayMs, this);
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        for (int i = 0; i < targets.size(); i++) {
            // The same re-layout and repaint that UiHelper.refresh does.
            UiHelper.refresh((Component) targets.elementAt(i));
        }
    }
}
