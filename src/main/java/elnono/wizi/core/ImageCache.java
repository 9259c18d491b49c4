/*
 * Loads PNG icons and avatars from the bundled /res folders and keeps them in per-size caches
 * inherited from IconPaths. It also scales images and measures and wraps text for a given Font.
 * create builds the single instance, whose constructor first calls loadIconPaths on the
 * superclass. Each getter checks its cache, loads the named file, falls back to a default image in
 * the same folder if that fails, and caches the outcome under the requested name.
 */
package elnono.wizi.core;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache extends IconPaths {

	public static ImageCache instance;
	
	public static void create() {
		instance = new ImageCache();
	}

	private ImageCache() {
		super.loadIconPaths();
	}

	// Nearest-neighbour scaling: first horizontally, then vertically, using 16.16 fixed point
	public static Image scaleImage(Image src, int dstWidth, int dstHeight) {

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		Image tmp = Image.createImage(dstWidth, srcHeight);
		Graphics g = tmp.getGraphics();

		// ratio is the number of source pixels per destination pixel in 16.16 fixed point. Scaling
		// 100 source columns down to 50 gives 2<<16.
		int ratio = (srcWidth << 16) / dstWidth;

		// Starting at half a step samples the middle of each span. In the 100-to-50 example,
		// column 0 takes source column 1, column 1 takes source column 3, and so on.
		int pos = ratio / 2;

		for (int x = 0; x < dstWidth; x++) {
			// The one-pixel clip keeps only column x. Shifting the whole image left by pos>>16
			// places the wanted source column there.
			g.setClip(x, 0, 1, srcHeight);
			g.drawImage(src, x - (pos >> 16), 0, Graphics.LEFT | Graphics.TOP);
			pos += ratio;
		}

		// The second pass scales the rows of the already widened tmp image in the same way along
		// y.
		Image dst = Image.createImage(dstWidth, dstHeight);
		g = dst.getGraphics();

		ratio = (srcHeight << 16) / dstHeight;
		pos = ratio / 2;

		for (int y = 0; y < dstHeight; y++) {
			g.setClip(0, y, dstWidth, 1);
			g.drawImage(tmp, 0, y - (pos >> 16), Graphics.LEFT | Graphics.TOP);
			pos += ratio;
		}

		return dst;
	}

	/**
	 * Frame n loads /res/loading/animN.png. Any failure returns a blank 20x20 image, so the
	 * animation can keep drawing.
	 */
	public static Image loadLoadingFrame(int number) {
		try {
			return Image.createImage("/res/loading/anim" + String.valueOf(number) + ".png" );
		} catch (Exception e) {
			return Image.createImage(20, 20);
		}
	}
	
	/**
	 * A cache hit needs a non-null stored image. A missing file falls back to flag_green.png in
	 * the same folder, which is stored under the requested name so later calls skip the failed
	 * lookup. The 24 and 32 pixel getters work the same way, and the avatar getters fall back to
	 * user1.png instead.
	 */
	final public Image getIcon16(final String name) {
		if (icon16Cache.get(name) != null) {
			return (Image) icon16Cache.get(name);
		}
		final StringBuffer image = new StringBuffer("/res/16x16/");
		image.append(name).append(".png");
		Image icon;
		try {
			icon = Image.createImage(image.toString());
		} catch (IOException e) {
			icon = null;
		}
		if (icon != null) {
			icon16Cache.put(name, icon);
		} else {
			final StringBuffer defaultImage = new StringBuffer(
					"/res/16x16/");
			defaultImage.append("flag_green.png");
			try {
				icon = Image.createImage(defaultImage.toString());
			} catch (IOException e) {
				icon = null;
			}
			icon16Cache.put(name, icon);
		}
		return icon;
	}

	final public Image getIcon24(final String name) {
		if (icon24Cache.get(name) != null) {
			return (Image) icon24Cache.get(name);
		}
		final StringBuffer image = new StringBuffer("/res/24x24/");
		image.append(name).append(".png");
		Image icon;
		try {
			icon = Image.createImage(image.toString());
		} catch (IOException e) {
			icon = null;
		}
		if (icon != null) {
			icon24Cache.put(name, icon);
		} else {
			final StringBuffer defaultImage = new StringBuffer(
					"/res/24x24/");
			defaultImage.append("flag_green.png");
			try {
				icon = Image.createImage(defaultImage.toString());
			} catch (IOException e) {
				icon = null;
			}
			icon24Cache.put(name, icon);
		}
		return icon;
	}

	final public Image getIcon32(final String name) {
		if (icon32Cache.get(name) != null) {
			return (Image) icon32Cache.get(name);
		}
		final StringBuffer image = new StringBuffer("/res/32x32/");
		image.append(name).append(".png");
		Image icon;
		try {
			icon = Image.createImage(image.toString());
		} catch (IOException e) {
			icon = null;
		}
		if (icon != null) {
			icon32Cache.put(name, icon);
		} else {
			final StringBuffer defaultImage = new StringBuffer(
					"/res/32x32/");
			defaultImage.append("flag_green.png");
			try {
				icon = Image.createImage(defaultImage.toString());
			} catch (IOException e) {
				icon = null;
			}
			icon32Cache.put(name, icon);
		}
		return icon;
	}

	final public Image getAvatar32(final String name) {
		if (avatar32Cache.get(name) != null) {
			return (Image) avatar32Cache.get(name);
		}
		final StringBuffer image = new StringBuffer("/res/avatars32x32/");
		image.append(name).append(".png");
		Image icon;
		try {
			icon = Image.createImage(image.toString());
		} catch (IOException e) {
			icon = null;
		}
		if (icon != null) {
			avatar32Cache.put(name, icon);
		} else {
			final StringBuffer defaultImage = new StringBuffer(
					"/res/avatars32x32/");
			defaultImage.append("user1.png");
			try {
				icon = Image.createImage(defaultImage.toString());
			} catch (IOException e) {
				icon = null;
			}
			avatar32Cache.put(name, icon);
		}
		return icon;
	}
	final public Image getAvatar24(final String name) {
		if (avatar24Cache.get(name) != null) {
			return (Image) avatar24Cache.get(name);
		}
		final StringBuffer image = new StringBuffer("/res/avatars24x24/");
		image.append(name).append(".png");
		Image icon;
		try {
			icon = Image.createImage(image.toString());
		} catch (IOException e) {
			icon = null;
		}
		if (icon != null) {
			avatar24Cache.put(name, icon);
		} else {
			final StringBuffer defaultImage = new StringBuffer(
					"/res/avatars24x24/");
			defaultImage.append("user1.png");
			try {
				icon = Image.createImage(defaultImage.toString());
			} catch (IOException e) {
				icon = null;
			}
			avatar24Cache.put(name, icon);
		}
		return icon;
	}
	final public Image getAvatar16(final String name) {
		if (avatar16Cache.get(name) != null) {
			return (Image) avatar16Cache.get(name);
		}
		final StringBuffer image = new StringBuffer("/res/avatars16x16/");
		image.append(name).append(".png");
		Image icon;
		try {
			icon = Image.createImage(image.toString());
		} catch (IOException e) {
			icon = null;
		}
		if (icon != null) {
			avatar16Cache.put(name, icon);
		} else {
			final StringBuffer defaultImage = new StringBuffer(
					"/res/avatars16x16/");
			defaultImage.append("user1.png");
			try {
				icon = Image.createImage(defaultImage.toString());
			} catch (IOException e) {
				icon = null;
			}
			avatar16Cache.put(name, icon);
		}
		return icon;
	}
	/**
	 * Adds up the width of each character through measureSpan, the same sum that wrapText uses
	 * when it carries a word over to a new line.
	 */
	public final int measureText(final String text, Font font) {
		return measureSpan(text, 0, text.length(), font);
	}

	private int measureSpan(String text, int startIndex, int length, Font font) {
		int width = 0;
		for (int i = 0; i < length; i++) {
			width += font.charWidth(text.charAt(startIndex + i));
		}
		return width;
	}

	// Returns the line count in element 0, followed by start/length pairs for each line
	public final short[] wrapText(final String text, final int maxWidth, Font font) {
		// Each character ends at most one line, and the trailing text adds one more, so the count
		// plus a pair for each of those fits. Offsets are shorts, so text longer than 32767
		// characters overflows them.
		int maxLines = 2 * text.length() + 3;
		int lineCount = 0;

		short str[] = new short[maxLines];
		str[lineCount] = 0;

		// startPosLine is where the current line begins and curWidth is its width so far.
		// lastSpacePos is the index of the current word's first character, or -1 while the scan is
		// among spaces.
		int startPosLine = 0;
		int curWidth = 0;
		int lastSpacePos = -1;

		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);

			// A newline closes the current line, leaving out the '\n' itself, and the next line
			// starts after it. Two newlines in a row give a line of length 0.
			if (c == '\n') {
				if (curWidth >= 0) {
					str[++lineCount] = (short) startPosLine;
					str[++lineCount] = (short) (i - startPosLine);
				}
				startPosLine = i + 1;
				lastSpacePos = -1;
				curWidth = 0;
			} else {
				final int charWidth = font.charWidth(c);

				int newWidth = curWidth + charWidth;
				if (newWidth > maxWidth) {
					// Breaks before the current word when that word began after the line start,
					// and carries the word's width so far onto the new line. With characters of
					// width 1 and maxWidth 4, "ab cde" overflows at 'd': the first line is 0,3
					// ("ab ") and the next starts at 3 with width 2, giving {2, 0,3, 3,3}.
					if (lastSpacePos > startPosLine) {
						str[++lineCount] = (short) startPosLine;
						str[++lineCount] = (short) (lastSpacePos - startPosLine);
						startPosLine = lastSpacePos;
						curWidth = measureSpan(text, lastSpacePos, i - lastSpacePos + 1, font);
					} else {
						str[++lineCount] = (short) startPosLine;
						str[++lineCount] = (short) (i - startPosLine);
						startPosLine = i;
						curWidth = charWidth;
					}
				} else {
					curWidth = newWidth;
				}
				// The first non-space character seen while lastSpacePos is -1 sets it, and the
				// next space clears it, so it marks the start of the word being read.
				if (lastSpacePos == -1 && c != ' ') {
					lastSpacePos = i;
				} else if (lastSpacePos != -1 && c == ' ') {
					lastSpacePos = -1;
				}
			}
		}

		// Text after the last break becomes the final line only if it has width, so a trailing
		// newline adds no empty line.
		if (curWidth > 0) {
			str[++lineCount] = (short) startPosLine;
			str[++lineCount] = (short) (text.length() - startPosLine);
		}

		// lineCount is the last index written, and each line uses two slots, so halving it gives
		// the number of lines.
		str[0] = (short) (lineCount >> 1);

		return str;
	}

}
