package unnamed;

import base.PrivateFrameParent;
import base.instantwhois.InstantWhoisTarget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JComponent;

import search.InstantWhoisJComponentException;

/**
 * JComponent als Ziel für InstantWhois-Komponenten.
 */
public class InstantWhoisTargetPanel
extends JComponent
implements InstantWhoisTarget {
	private static final long serialVersionUID = 1L;
	/**
	 * Window owner handed back to InstantWhois components via
	 * getPrivateFrameParentForInstantWhois.
	 */
	private PrivateFrameParent parent;

	public InstantWhoisTargetPanel(PrivateFrameParent parent) {
		super();
		// Layout set before any InstantWhois component can be added by InstantWhoisComponents.
		setLayout(new InstantWhoisLayout(0x40, 0, 0));
		this.parent = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see base.instantwhois.InstantWhoisTarget#addInstantWhois(java.awt.Component[])
	 */
	@Override
    public void addInstantWhois(Component[] cs) {
		try {
			// Adds the given components to this panel through InstantWhoisComponents; an
			// InstantWhoisJComponentException is swallowed.
			InstantWhoisComponents.add(this, cs, 0);
		}
		catch(InstantWhoisJComponentException e) {}
	}

	public void addInstantWhois(Component component, InstantWhoisTarget.InstantWhoisComponentWrapperFactory instantwhoisComponentWrapperFactory) {
		try {
			// The wrapper factory is not used; the component is added like a one-element array.
			addInstantWhois(new Component[] { component });
		}
		catch(InstantWhoisJComponentException e) {}
	}

	/*
	 * (non-Javadoc)
	 * @see base.instantwhois.InstantWhoisTarget#getInstantWhoisParentSize()
	 */
	@Override
    public Rectangle getInstantWhoisParentSize() {
		try {
			// Copies the current size into a new Rectangle whose origin is 0,0.
			return new Rectangle(getSize());
		}
		catch(InstantWhoisJComponentException e) {}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see base.instantwhois.InstantWhoisTarget#removeInstantWhois(java.awt.Component[])
	 */
	@Override
    public void removeInstantWhois(Component[] cs) {
		try {
			// Removal counterpart of addInstantWhois, also routed through InstantWhoisComponents.
			InstantWhoisComponents.remove(this, cs);
		}
		catch(InstantWhoisJComponentException e) {}
	}

	/*
	 * (non-Javadoc)
	 * @see base.instantwhois.InstantWhoisTarget#getInstantWhoisTargetComponent()
	 */
	@Override
    public Container getInstantWhoisTargetComponent() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see base.instantwhois.InstantWhoisTarget#getPrivateFrameParentForInstantWhois()
	 */
	@Override
    public PrivateFrameParent getPrivateFrameParentForInstantWhois() {
		return parent;
	}
}
