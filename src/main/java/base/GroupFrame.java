package base;

import java.util.Arrays;

/**
 * Helpers of the chat windows' message fields.
 */
public class GroupFrame {

    /**
     * Completes the last word of the text before the caret with the first nick, in alphabetical
     * order, that starts with it, ignoring case. Without such a nick the text stays as it is.
     */
    public static String appendAutoCompletion(String[] nicks, String before) {
        // The word starts after the last space, or at 0 when there is none. An empty word matches
        // the first nick.
        int start = before.lastIndexOf(' ') + 1;
        String word = before.substring(start).toLowerCase();
        // The clone keeps the caller's array in its order.
        String[] sorted = (String[]) nicks.clone();
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i].toLowerCase().startsWith(word)) {
                return before.substring(0, start) + sorted[i];
            }
        }
        return before;
    }
}
