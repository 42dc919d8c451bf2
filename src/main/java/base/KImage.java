package base;

import java.awt.Image;

/**
 * An image the client loaded, as GroupChat.getImage hands it out.
 */
public class KImage {
    /**
     * The AWT image is held as it was loaded.
     */
    private final Image image;

    public KImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
