/*
 * Paints a soft black drop shadow around a Swing component by blending single pixels through
 * TextPanel.blend: edges are four rows whose alpha steps outward, and rounded corners have an
 * alpha that follows distance from a corner centre. The constructor fixes the insets, and the
 * chaining calls makeFlatBottom, makeShort and makeSimple then choose which parts paintBorder
 * draws. setBackground adds a fill inside the shadow, and each showing component registered with
 * addComponent gets a short shadow stub below it.
 */
package unnamed;

import base.TextPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

import search.ShadowBorderException;

public class ShadowBorder extends AbstractBorder {
	/**
	 * SMALL is the shadow thickness, the number of rows drawEdge blends; LARGE is the reach of a
	 * corner, both its offset from the border point and its loop radius; MEDIUM is the corner
	 * distance at which alpha equals 1 - strength.
	 */
	private static final int
		LARGE = 7, MEDIUM = 3, SMALL = 4;
	/**
	 * Dividend in every alpha formula below; the constructor sets it to 0.5.
	 */
	private float strength;
	private boolean flatBottom, shortShadow, simpleShadow;
	private final int top, left, bottom, right;
	private Color background;
	private Vector components;

	public static ShadowBorder create(boolean inverse, Color standardBackgroundColor) {
		// Insets 6, 10, 2, 10 with a flat bottom, so no bottom corners are painted; the inverse
		// variant also fills the inside and keeps only the two bottom stubs.
		ShadowBorder border = new ShadowBorder(6, 10, 2, 10).makeFlatBottom();
		if (inverse)
			border.setBackground(standardBackgroundColor);
		return inverse ? border.makeShort() : border;
	}

	public static Border createSimple() {
		try {
			// Only a bottom inset of 4, matching the SMALL rows that simple mode paints along the
			// bottom edge.
			return new ShadowBorder(0, 0, 4, 0).makeSimple();
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	private final ShadowBorder makeFlatBottom() {
		try {
			flatBottom = true;
			return this;
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	public ShadowBorder makeSimple() {
		try {
			simpleShadow = true;
			return this;
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	public ShadowBorder makeShort() {
		try {
			shortShadow = true;
			return this;
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	public ShadowBorder(int all) {
		this(all, all, all, all);
	}
	
	public ShadowBorder(int top, int left, int bottom, int right) {
		super();
		strength = 0.5f;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		components = new Vector();
	}

	public ShadowBorder setStrength(float strength) {
		try {
			this.strength = strength;
			return this;
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	public void addComponent(Component c) {
		try {
			components.addElement(c);
		}
		catch(ShadowBorderException e) {}
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
	 */
	@Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (simpleShadow) {
			drawEdge(g, x, y + height - 1, width, true, false);
		}
		else {
			Point parentPosition = c.getLocationOnScreen();
			for (int i = 0; i < components.size(); i++) {
				Component component = (Component)components.elementAt(i);
				if (component.isShowing()) {
					Point position = component.getLocationOnScreen();
					Dimension size = component.getSize();
					// The stub is SMALL pixels wide, placed at the row of the component's bottom
					// after converting screen coordinates into this border's coordinates;
					// getLocationOnScreen needs both c and the component to be showing.
					drawEdge(g, 0, y + (position.y - parentPosition.y) + size.height - 1, SMALL, true, false);
				}
			}
			if (background != null) {
				int bgX = x + SMALL;
				int bgY = y + SMALL;
				int bgWidth = width - 2*SMALL;
				// With height 100, the fill starts at y + 4 and is 96 rows tall when short,
				// reaching the bottom, or 92 rows when not, leaving the bottom SMALL band
				// unfilled.
				int bgHeight = height - (shortShadow ? 1 : 2)*SMALL;
				g.setColor(background);
				g.fillRect(bgX, bgY, bgWidth, bgHeight);
			}
			drawCorner(g, x, y, true, true);
			drawCorner(g, x + width, y, false, true);
			// The top edge starts LARGE in and spans width - 14 between the corners; left=true
			// makes its four rows go upward from y + 3, so the row nearest the content gets alpha
			// 1 - strength.
			drawEdge(g, x + LARGE, y + SMALL - 1, width - 2*LARGE, true, false);
			// Side edges stop LARGE short of the bottom when it is flat, since no bottom corner
			// follows, and 2*LARGE short otherwise to leave room for that corner.
			drawEdge(g, x + SMALL - 1, y + LARGE, height - (flatBottom ? 1 : 2)*LARGE, true, true);
			drawEdge(g, x + width - SMALL, y + LARGE, height - (flatBottom ? 1 : 2)*LARGE, false, true);
			if (flatBottom) {
				if (shortShadow) {
					// Short mode paints only SMALL-wide stubs under the two side shadows instead
					// of a full-width bottom line.
					drawEdge(g, x, y + height - 1, SMALL, true, false);
					drawEdge(g, x + width - SMALL, y + height - 1, SMALL, true, false);
				}
				else
					drawEdge(g, x, y + height - 1, width, true, false);
			}
			else {
				// For a rounded bottom, the corners use the offset quadrants below the centre, and
				// the bottom edge rows go downward from y + height - 4.
				drawCorner(g, x, y + height, true, false);
				drawCorner(g, x + width, y + height, false, false);
				drawEdge(g, x + LARGE, y + height - SMALL, width - 2*LARGE, false, false);
			}
		}
	}

	private final void drawCorner(Graphics g, int x, int y, boolean left, boolean top) {
		// The corner centre lies 6 pixels inward from a left or top point and 7 inward from a
		// right or bottom one; the condition below keeps only offsets pointing away from the
		// content, for example horOffset <= 0 for a left corner, including the zero row and
		// column.
		int posX = x + (left ? LARGE - 1 : -LARGE), posY = y + (top ? LARGE - 1 : -LARGE);
		for (int horOffset = -LARGE; horOffset <= LARGE; horOffset++)
			for (int verOffset = -LARGE; verOffset <= LARGE; verOffset++)
				if ((left ^ horOffset > 0 || horOffset == 0) && (top ^ verOffset > 0 || verOffset == 0)) {
					// Shadow starts MEDIUM pixels out; inside that radius the alpha climbs fast with
					// base 16, outside it falls with base 2.
					double actualDistance = Math.sqrt(horOffset*horOffset + verOffset*verOffset) - MEDIUM;
					// With strength 0.5, offset (7, 0) gives distance 4 and alpha 1 - 0.5/16 =
					// 0.96875; offset (0, 0) gives distance -3 and alpha 1 - 0.5/4096; distance 0
					// gives exactly 0.5.
					float alpha = (float)(1 - strength/Math.pow(actualDistance < 0 ? 16 : 2, Math.abs(actualDistance)));
					TextPanel.blend(g, posX + horOffset, posY + verOffset, 1, 1, Color.black, alpha);
				}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
	 */
	@Override
    public Insets getBorderInsets(Component c) {
		try {
			return new Insets(top, left, bottom, right);
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.border.AbstractBorder#getBorderInsets(java.awt.Component, java.awt.Insets)
	 */
	@Override
    public Insets getBorderInsets(Component c, Insets insets) {
		try {
			// Fills and returns the caller's Insets instead of allocating a new one.
			insets.set(top, left, bottom, right);
			return insets;
		}
		catch(ShadowBorderException e) {}
		return null;
	}

	private final void drawEdge(Graphics g, int x, int y, int width, boolean left, boolean vert) {
		// Row i gets alpha 1 - strength/2^i, so with strength 0.5 the four rows get 0.5, 0.75,
		// 0.875 and 0.9375, stepping toward lower coordinates when left is true; with vert set,
		// the width argument is the column height.
		for (int i = 0; i < SMALL; i++) {
			if (vert)
				TextPanel.blend(g, x + i*(left ? -1 : 1), y, 1, width, Color.black, 1 - strength/(1 << i));
			else
				TextPanel.blend(g, x, y + i*(left ? -1 : 1), width, 1, Color.black, 1 - strength/(1 << i));
		}
	}

	public void setBackground(Color background) {
		try {
			this.background = background;
		}
		catch(ShadowBorderException e) {}
	}
}
