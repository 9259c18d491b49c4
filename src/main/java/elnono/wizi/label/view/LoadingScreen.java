/*
 * Preloads three progress-bar images and turns a progress count into a bar width of 0 to 129
 * pixels, against a maximum of 9 steps.
 */
package elnono.wizi.label.view;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import elnono.wizi.ui.MapScreen;

public final class LoadingScreen {

    static {
	final int[] loadingVX = { 58, 71, 91, 114, 137, 157, 169 };
	final int[] loadingVY = { 175, 197, 210, 215, 210, 197, 175 };
    }
    public static int maxProgress;
    private static int count;
    private static int progressWidth = 0;

    public static void preloadImages(final MapScreen dDesktop) {
	maxProgress = 9;
	count = 0;
	try {
	    Image.createImage("/res/mapimg/progressFill.png");
	    Image.createImage("/res/mapimg/progressBase.png");
	    Image.createImage("/res/mapimg/zoomLevelBullet.png");

	} catch (final IOException e) {
	    // If one image fails to load, the images after it in the try block are skipped.
	    e.printStackTrace();
	}
    }

    public static void setProgress(final int progress) {
	count = progress;
	if (maxProgress < 1) {
	    maxProgress = 1;
	}
	// With progress 3 and maxProgress 9, the width is 3*129/9 = 43. Values above the maximum are
	// clamped to 129, but negative ones are not.
	progressWidth = count * 129 / maxProgress;
	if (progressWidth > 129) {
	    progressWidth = 129;
	}
    }
}
