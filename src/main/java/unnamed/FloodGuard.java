package unnamed;

import base.GroupChat;

import java.util.Vector;

/**
 * Refuses a text before it is sent when it repeats the previous one too soon, or when too many
 * texts were sent in a short time.
 */
public class FloodGuard {
    /**
     * The same line within this time counts as a repeat.
     */
    private static final long REPEAT_INTERVAL_MS = 3000;
    /**
     * At most FLOOD_COUNT texts are accepted within this time.
     */
    private static final long FLOOD_INTERVAL_MS = 5000;
    private static final int FLOOD_COUNT = 5;
    private final GroupChat groupChat;
    private final Vector sendTimes = new Vector();
    private String lastText;
    private long lastTime = -1;

    public FloodGuard(GroupChat groupChat) {
        this.groupChat = groupChat;
    }

    /**
     * True when lastTime, a time of the previous line, lies far enough back that a repeat of it
     * counts as new; a negative lastTime means there was none.
     */
    public static boolean hasElapsed(long lastTime) {
        return lastTime < 0 || System.currentTimeMillis() - lastTime >= REPEAT_INTERVAL_MS;
    }

    /**
     * Returns whether the text may be sent, and counts it when it may. With warn, a refusal is
     * explained to the user by James.
     */
    public boolean check(String text, boolean exempt, boolean warn) {
        long now = System.currentTimeMillis();
        // Drops times more than 5000 ms old; one exactly 5000 ms old still counts.
        while (sendTimes.size() > 0 && now - ((Long) sendTimes.firstElement()).longValue() > FLOOD_INTERVAL_MS) {
            sendTimes.removeElementAt(0);
        }
        String refusal = null;
        // The repeat test comes first, so a fast repeat gets the repeat notice. A null text
        // throws.
        if (text.equals(lastText) && !hasElapsed(lastTime)) {
            refusal = "Bitte wiederhole dich nicht.";
        } else if (sendTimes.size() >= FLOOD_COUNT) {
            refusal = "Bitte schreibe nicht so schnell.";
        }
        if (refusal != null) {
            if (warn) {
                groupChat.notice(refusal);
            }
            // A refused text is not counted and does not move lastText or lastTime.
            return false;
        }
        lastText = text;
        lastTime = now;
        // Appended at the end, so the oldest time stays first, as the pruning loop expects.
        sendTimes.addElement(Long.valueOf(now));
        return true;
    }
}
