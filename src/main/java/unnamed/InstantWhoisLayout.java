/*
 * Sizes and places the children of a container for the instant whois boxes. Children added with
 * the FLOATING constraint are recorded in a vector. Both the size calculation and layoutContainer
 * skip them, so they keep whatever bounds were set on them elsewhere. Every other child is
 * stretched over the area inside the insets, with one gap on each side. The preferred and minimum
 * sizes take the largest such child in each direction, add the insets and gaps, and never go below
 * minimum.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Vector;

/**
 * Layout of an InstantWhois target: each ordinary child fills the container within its insets
 * and gaps. The InstantWhois boxes, which InstantWhoisComponents adds with the constraint
 * FLOATING, keep the bounds they were given and are left out of the sizes.
 */
public class InstantWhoisLayout implements LayoutManager2 {
    /**
     * Matched by identity in addLayoutComponent, so only this object marks a child as floating,
     * not an equal string.
     */
    static final Object FLOATING = "InstantWhois";
    private final int minimum;
    private final int hgap;
    private final int vgap;
    /**
     * Holds only the floating children. A child removed from the container is dropped here, so if
     * it is added again without the constraint it is laid out like any other.
     */
    private final Vector floating = new Vector();

    /**
     * The container is never smaller than minimum pixels either way.
     */
    public InstantWhoisLayout(int minimum, int hgap, int vgap) {
        this.minimum = minimum;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(Component component, Object constraints) {
        if (constraints == FLOATING) {
            floating.addElement(component);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
        floating.removeElement(component);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Example: ordinary children of 100x20 and 80x40, insets of 2 on every side, hgap 3, vgap 1
     * and minimum 50 give width max(50, 100 + 4 + 6) = 110 and height max(50, 40 + 4 + 2) = 50.
     */
    private final Dimension layoutSize(Container parent, boolean preferred) {
        Dimension size = new Dimension(0, 0);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component child = parent.getComponent(i);
            if (!floating.contains(child)) {
                Dimension childSize = preferred ? child.getPreferredSize() : child.getMinimumSize();
                size.width = Math.max(size.width, childSize.width);
                size.height = Math.max(size.height, childSize.height);
            }
        }
        Insets insets = parent.getInsets();
        size.width = Math.max(minimum, size.width + insets.left + insets.right + 2 * hgap);
        size.height = Math.max(minimum, size.height + insets.top + insets.bottom + 2 * vgap);
        return size;
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
        int height = parent.getHeight() - insets.top - insets.bottom - 2 * vgap;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component child = parent.getComponent(i);
            if (!floating.contains(child)) {
                // Every ordinary child gets the same rectangle, so several ordinary children
                // overlap exactly.
                child.setBounds(insets.left + hgap, insets.top + vgap, width, height);
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
