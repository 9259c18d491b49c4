/*
 * Builds a 12-frame animated refresh sprite from one shared image. loadImage must run before any
 * constructor, because the image and frame list are static. setPosition treats its point as the
 * sprite's centre.
 */
package elnono.wizi.label.view;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Clase para el > Boton de Refrescar <
public final class RefreshButton {
    public static int defaultSize;
    public Sprite sprite;
    public Sprite altSprite;
    private SpriteAnimator animator;
    private int halfSize;
    private static int[] frames;
    private static Image refreshImage;

    public static void loadImage() {
        try {
            refreshImage = Image.createImage("/res/mapimg/refresh.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public RefreshButton(int spriteSize) {
        // Frames are square, spriteSize on each side, so half the size centres the sprite.
        halfSize = spriteSize / 2;

        sprite = new Sprite(refreshImage, spriteSize, spriteSize);

        animator = new SpriteAnimator(sprite);
        animator.setFrames(refreshImage,  frames, spriteSize, spriteSize, 1000, 1, 0);

        altSprite = null;
    }

    public final void start() {
        animator.reset();
    }

    public final void setPosition(int x, int y) {
        sprite.setPosition(x - halfSize, y - halfSize);
    }

    static {
        defaultSize = 64;
        frames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    }
}
