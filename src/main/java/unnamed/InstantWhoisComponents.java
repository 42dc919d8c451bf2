package unnamed;

import java.awt.Component;
import java.awt.Container;

/**
 * Adds InstantWhois boxes to their target and takes them away again.
 */
public class InstantWhoisComponents {

    /**
     * Adds the components at the index, in their order, so that index 0 puts them on top.
     */
    public static void add(Container container, Component[] components, int index) {
        // Inserting back to front at one index leaves components[0] at index: a and b at 0 end as
        // a, b.
        for (int i = components.length - 1; i >= 0; i--) {
            container.add(components[i], InstantWhoisLayout.FLOATING, index);
        }
        // One refresh after all the changes.
        UiHelper.refresh(container);
    }

    public static void remove(Container container, Component[] components) {
        for (int i = 0; i < components.length; i++) {
            container.remove(components[i]);
        }
        UiHelper.refresh(container);
    }
}
