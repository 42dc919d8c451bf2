package base.instantwhois;

import base.PrivateFrameParent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

/**
 * A container over which a text panel floats its InstantWhois boxes.
 */
public interface InstantWhoisTarget {
    /**
     * Takes an array of boxes; removeInstantWhois is given components to take off again.
     */
    void addInstantWhois(Component[] components);

    void removeInstantWhois(Component[] components);

    /**
     * The area, in the target's own coordinates, that the boxes must stay within.
     */
    Rectangle getInstantWhoisParentSize();

    Container getInstantWhoisTargetComponent();

    PrivateFrameParent getPrivateFrameParentForInstantWhois();

    /**
     * Wraps an InstantWhois component before it is added.
     */
    interface InstantWhoisComponentWrapperFactory {
    }
}
