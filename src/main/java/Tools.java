import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text codec of the canvas with the drawing, layout and number helpers that the reader calls.
 * Anchors given as keypad positions: 1 to 9 from the top left (5 the centre, 7 bottom left, 9 bottom
 * right); 0 is the top left. A scroller is {position, min, max, velocity, minVelocity, maxVelocity,
 * friction}; a scrollbar layout is {x, top, bottom, width}.
 */
final class Tools
extends CyrillicCodec
{
	final GameCanvas host;
	/** The Graphics being painted, handed on by the canvas. */
	Graphics graphics;

	Tools(GameCanvas display, BitmapFont font) {
		super(display, font);
		host = display;
	}

	/** The image, or null where it is missing; the flag is not used. */
	Image loadImage(String name, boolean flag) {
		try {
			return ResourceLoader.loadImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** The end of a screen's loading. */
	void flush() {
		System.gc();
	}

	/** Sets the clip of the Graphics being painted back to the whole screen. */
	void prepare() {
		graphics.setClip(0, 0, host.width, host.height);
	}

	short parseNumber(String text) {
		return Short.parseShort(text.trim());
	}

	/** The n-th piece of s between separators, "" past the last one. */
	static String field(String s, char separator, int n) {
		int start = 0;
		for (; n > 0 && start >= 0; n--) {
			start = s.indexOf(separator, start);
			start = start < 0 ? -1 : start + 1;
		}
		if (start < 0) {
			return "";
		}
		int end = s.indexOf(separator, start);
		return s.substring(start, end < 0 ? s.length() : end);
	}

	static int indexOfMax(int[] values) {
		int best = 0;
		for (int i = 1; i < values.length; i++) {
			if (values[i] > values[best]) {
				best = i;
			}
		}
		return best;
	}

	int wrapIndex(int count, int index) {
		return (index % count + count) % count;
	}

	int proportion(int part, int whole, int range) {
		return whole <= 0 ? range : part * range / whole;
	}

	int imageWidth(Image image) {
		return image == null ? 0 : image.getWidth();
	}

	/** The taller of two images. */
	int pairHeight(Image a, Image b) {
		return Math.max(a == null ? 0 : a.getHeight(), b == null ? 0 : b.getHeight());
	}

	/** The query a selected text gives: trimmed, lower case. */
	static String normalize(String text) {
		return text.trim().toLowerCase();
	}

	/** A byte animation from value to its end that stops there. */
	static byte[] createSlide(int value, int from, int to, int step, int direction, boolean stopAtEnd, int mode, int unused) {
		byte[] slide = ArrayUtil.createByteAnimation(from, to, step, direction, stopAtEnd, mode);
		slide[0] = (byte) value;
		return slide;
	}

	static short[] createScroller(int position, int min, int max, int velocity, int minVelocity, int maxVelocity, int friction) {
		return new short[] {(short) position, (short) min, (short) Math.max(min, max), (short) velocity,
				(short) minVelocity, (short) maxVelocity, (short) friction};
	}

	/** Pushes the scroller: one unit is a quarter of the largest speed. */
	static void scroll(short[] s, int units) {
		s[3] = ArrayUtil.clamp(s[4], s[5], s[3] + units * (s[5] >> 2));
	}

	/** One frame: moves by the speed, within min and max, and slows down by the friction. */
	static void updateScroller(short[] s) {
		s[0] = ArrayUtil.clamp(s[1], s[2], s[0] + s[3]);
		if (s[0] == s[1] || s[0] == s[2]) {
			s[3] = 0;
		}
		s[3] = (short) (s[3] > 0 ? Math.max(0, s[3] - s[6]) : Math.min(0, s[3] + s[6]));
	}

	/** A scrollbar at the right edge, margin pixels in, from top down to bottom pixels above the screen's end. */
	short[] layoutScrollbar(Image up, Image down, Image thumb, int margin, int top, int bottom, boolean right, int unused) {
		int w = Math.max(imageWidth(thumb), Math.max(imageWidth(up), imageWidth(down)));
		return new short[] {(short) (right ? host.width - w - margin : margin), (short) top, (short) bottom, (short) w};
	}

	static int scrollbarWidth(short[] layout) {
		return layout[3];
	}

	/** The scroller's bar in the layout, shown while there is something to scroll. */
	void drawScrollbar(Graphics g, Image up, Image down, Image thumb, short[] scroller, short[] layout) {
		int arrows = up.getHeight() + 3;
		int track = host.height - layout[2] - layout[1] - 2 * arrows - thumb.getHeight();
		host.drawScrollbar(scroller[2] > scroller[1], layout[0], (short) (layout[1] + arrows),
				(short) (track + thumb.getHeight()), (short) (proportion(scroller[0] - scroller[1], scroller[2] - scroller[1], track)),
				g, thumb.getHeight());
	}

	/** The lines, scrolled by the scroller and clipped to the box; align 4 is left. */
	void drawLines(Graphics g, BitmapFont font, int align, String[] lines, int x, int y, int w, int h, short[] scroller) {
		g.setClip(x, y, w, h);
		for (int i = 0; i < lines.length; i++) {
			font.drawString(g, lines[i], x, y + i * font.lineHeight() - scroller[0], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Vertical bands from one colour to the other. */
	void fillGradient(Graphics g, int x, int y, int w, int h, int unused, int from, int to, int steps) {
		for (int i = 0; i < steps; i++) {
			int colour = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 0xff;
				colour |= a + ((to >> shift & 0xff) - a) * i / (steps - 1) << shift;
			}
			g.setColor(colour);
			g.fillRect(x, y + h * i / steps, w, h * (i + 1) / steps - h * i / steps);
		}
	}

	static int anchor(int keypad) {
		if (keypad <= 0) {
			return Graphics.TOP | Graphics.LEFT;
		}
		int[] vertical = {Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM};
		int[] horizontal = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
		return vertical[(keypad - 1) / 3] | horizontal[(keypad - 1) % 3];
	}

	/** Draws the image at a keypad anchor, over the whole screen when wholeScreen is set. */
	void drawImage(Graphics g, Image image, int x, int y, int keypad, boolean wholeScreen) {
		if (wholeScreen) {
			prepare();
		}
		g.drawImage(image, x, y, anchor(keypad));
	}

	/** A soft key of the quiz: side 0 left with texts[1][0], side 1 right with texts[1][1]. */
	void drawSoftKey(Graphics g, Image image, int x, int y, int keypad, boolean wholeScreen, int side) {
		if (wholeScreen) {
			prepare();
		}
		host.drawKey(g, image, host.label(host.texts[1][side]), x, y, anchor(keypad));
	}

	static void drawArrow(Graphics g, int x, int y, int colour, int size, int direction) {
		int tip = direction == 4 ? -size : size;
		g.setColor(colour);
		g.fillTriangle(x + tip, y, x, y - size, x, y + size);
	}
}
