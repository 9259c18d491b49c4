/*
 * Wraps a Sprite so that it can be given a new frame image and frame sequence, or sent back to its
 * first frame.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimator {
	/* Sprite */
	private Sprite sprite;
	private int frameDelay;
	private int frameCount;
	private int frameIndex;
	private Image frameImage;
	private int[] frameSequence;

	public SpriteAnimator(Sprite sprite) {
		this.sprite = sprite;
		this.frameDelay = 1;
		this.frameCount = 1;
		this.frameIndex = 0;
	}

	public final void reset() {
		frameIndex = 0;
		sprite.setFrame(0);
	}

	public final void setFrames(Image image, int[] frames, int frameWidth,
			int frameHeight, int numFrames, int sequence, int delay) {
		this.frameImage = image;
		this.frameDelay = 1000;
		this.frameSequence = frames;
		this.frameIndex = 0;
		// The frame size given here is how Sprite slices the image. The sequence is set after the
		// image, because setImage resets the sequence.
		sprite.setImage(frameImage, frameWidth, frameHeight);
		sprite.setFrameSequence(this.frameSequence);
		sprite.setFrame(0);
		frameCount = frameSequence.length;
		// frameCount is never below 1.
		if (frameCount == 0) {
			frameCount = 1;
		}
	}
}
