package unnamed;

import javax.swing.JFrame;

/**
 * A top-level window of the search module with its title.
 */
public class TitledFrame extends JFrame {
    /**
     * JFrame is Serializable; the fixed id keeps the serialized form's id the same between builds.
     */
    private static final long serialVersionUID = 1L;

    public TitledFrame(String title) {
        super(title);
    }
}
