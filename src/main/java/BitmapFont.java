import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font with per-glyph metrics.
 */
public final class BitmapFont {
	int    ascent=1;
	int    spacing=1;
	int    extBase, extTop, lowerShift, upperShift;
	int    glyphCount=127;
	int[][] metrics;
	Image  atlas;
	boolean accents=false;
	boolean extended=false;
	String  suffix="";
	String  variant="";

	public final static int CODE_LF =10;
	public final static int CODE_CR =13;


	public BitmapFont() {
		if (metrics == null){
			loadMetrics();
		}
		if (atlas == null){
			loadAtlas();
		}
		// metrics[2][0] = space width
		metrics[2][0] = Math.max(metrics[2][glyphIndex(111)], metrics[2][glyphIndex(1086)]) + 1;
	}


	private final int[] alignOffsets(String s, int style, int sStart, int sSize){
		int[] newPoint = new int[2];
		int th = lineHeight();
		int tw = partialWidth(s, sStart, sSize);
		if ((style & Graphics.BOTTOM) > 0) {
			newPoint[1] -= th;
		}
		if ((style & Graphics.VCENTER) > 0) {
			newPoint[1] -= th>>1;
		}
		if ((style & Graphics.RIGHT) > 0) {
			newPoint[0] -= tw;
		}
		if ((style & Graphics.HCENTER) > 0) {
			newPoint[0] -= tw>>1;
		}
		return newPoint;
	}



	/**
	 * Retrieve the advance including space of the specified character
	 * as an integer value.
	 * @param c            The character to check.
	 * @return the resulting advance value.
	 */

	public final int charAdvance(char c) {
		int j = spacing + metrics[2][glyphIndex(c)];
		if (c == '\n' || c == '\r') j = 0;
		return j;
	}

	/**
	 * Load in the font metrics from the specified resource name.
	 * Populate the metrics data array.
	 */
	private final void loadMetrics() {
		byte[] fontData = ResourceLoader.instance.loadResource("cf" + suffix, -1);

		glyphCount = fontData.length / 6;

		extended = true;
		if (glyphCount <= 135) extended = false;

		// room for the CR and LF slots, 173 and 174 in glyphIndex, in a font of any size
		metrics  = new int[6][Math.max(glyphCount, 173)+2];

		int q = 0;
		for (int k = 0; k < glyphCount; k++) {

			for (int j = 0; j < 6; j++) {
				metrics[j][k] = fontData[q];
				q++;
			}

			if (metrics[0][k] < 0) metrics[0][k] += 256;
			if (metrics[1][k] < 0) metrics[1][k] += 256;
		}

		if (extended) {
			extBase    = glyphCount-73;
			extTop     = extBase + 8*4-1;
			lowerShift = extBase - 97 + 32;
			upperShift = extTop  - 224 + 32;
		}
		if (metrics[2][0] <= 1){
			// set default space width
			metrics[2][0] = lineHeight()>>1;
		}
	}


	/**
	 * Load in the font bitmap from the specified source.
	 */
	private final void loadAtlas() {
		try {
			atlas = ResourceLoader.loadImage("/fnt"+variant+".png");
		} catch (Exception e) {
		}
	}


	/**
	 * Draw the specified character to the specified graphics context
	 * at the location specified.
	 *
	 * @param g       The graphics context to draw to.
	 * @param drawChar        The character to draw.
	 * @param x, y    The origin point to draw the character at.
	 * @return        The advance of the character.
	 */
	private int drawGlyph(Graphics g, char drawChar, int x, int y) {
		int clipX                  = g.getClipX();
		int clipY                  = g.getClipY();
		int clipWidth              = g.getClipWidth();
		int clipHeight             = g.getClipHeight();

		int glyphHeight;

		// x = starting coordinate
		// y = bottom coordinate

		int charIndex = glyphIndex(drawChar);

		glyphHeight = metrics[3][charIndex];

		int startX = x + metrics[4][charIndex];
		int startY = y - (metrics[5][charIndex] + glyphHeight);

		int dX = startX;
		int dY = startY;

		int dWidth  = metrics[2][charIndex];
		int dHeight = metrics[3][charIndex];

		if (dX < clipX) {
			dWidth -= (clipX-dX);
			dX      = clipX;
		}

		if (dY < clipY) {
			dHeight -= (clipY-dY);
			dY       = clipY;
		}

		if (dX + dWidth > clipX + clipWidth) {
			dWidth = (clipX + clipWidth) - dX;
		}

		if (dY + dHeight > clipY + clipHeight) {
			dHeight = (clipY + clipHeight) - dY;
		}

		if (dWidth > 0 && dHeight > 0 && startX >= -dWidth) {
			g.setClip(dX, dY, dWidth, dHeight);
			// draw character
			g.drawImage(atlas, startX - metrics[0][charIndex],
					startY - metrics[1][charIndex], Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return charAdvance(drawChar);
	}


	/**
	 * Draw the string specified at the location and anchor specified.
	 *
	 * @param g        The graphics context.
	 * @param s        The string to draw.
	 * @param x, y     The location coordinate.
	 * @param anchor   The alignment attributes.
	 */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawStringAligned(g, s, 0, s.length(), x, y, anchor);
	}


	/**
	 * Draw a part of the string specified at the location and anchor specified.
	 *
	 * @param g        The graphics context.
	 * @param s        The string to draw.
	 * @param sStart   The index of the first character to draw.
	 * @param sSize    The number of characters to draw.
	 * @param x, y     The location coordinate.
	 * @param anchor   The alignment attributes.
	 */
	public final void drawStringAligned( Graphics g, String s, int sStart, int sSize, int x, int y, int anchor) {
		y  = y + lineHeight() - ascent;

		int dx, i;
		int[] p    = alignOffsets(s, anchor, sStart, sSize);
		int   iX   = x + p[0];
		int   iY   = y + p[1];

		for (i = sStart; i < sStart+sSize; i++) {
			dx = drawGlyph(g, s.charAt(i), iX, iY);
			iX += dx;
		}
	}

	final void drawBytes( Graphics g, byte[] bytes, int x, int y, int anchor) {
		y  = y + lineHeight() - ascent;

		int textWidth = 0;

		int[] p = new int[2];

		int i      = 0;
		int byteCount = bytes.length;
		int c;

		p[0] = 0;
		p[1] = 0;

		int startX = x;
		int startY = y;
		int  th = lineHeight();

		// bytes index the glyphs directly
		for (i = 0; i < byteCount; i++) {
			c = bytes[i];
			if (bytes[i] < 0) c += 256;
			textWidth += (spacing + metrics[2][c]);
		}

		if ((anchor & Graphics.BOTTOM) > 0) {
			p[1] -= th;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			p[1] -= th>>1;
		}
		if ((anchor & Graphics.RIGHT) > 0) {
			p[0] -= textWidth;
		}
		if ((anchor & Graphics.HCENTER) > 0) {
			p[0] -= textWidth>>1;
		}

		startX += p[0];
		startY += p[1];

		int left = 0;
		int top = 0;
		int drawWidth = 0;
		int drawHeight = 0;
		int drawX = 0;
		int drawY = 0;
		int glyphHeight = 0;

		int clipX      = g.getClipX();
		int clipY      = g.getClipY();
		int clipWidth  = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int penX        = startX;
		int penY        = startY;

		for (int k = 0; k < byteCount; k++) {
			int glyphX = penX;
			int glyphY = penY;
			c = bytes[k];
			if (c < 0) c += 256;
			if (metrics[2][c] > 0) {
				penX += spacing + metrics[2][c];
			}
			glyphHeight = metrics[3][c];
			left = glyphX + (spacing + metrics[4][c]);
			top = glyphY - (metrics[5][c] + glyphHeight);
			drawX = left;
			drawY = top;
			drawWidth = metrics[2][c];
			drawHeight = metrics[3][c];
			if (drawX < clipX) {
				drawWidth -= (clipX-drawX);
				drawX      = clipX;
			}
			if (drawY < clipY) {
				drawHeight -= (clipY-drawY);
				drawY      = clipY;
			}
			if (drawX + drawWidth > clipX + clipWidth) {
				drawWidth = (clipX + clipWidth) - drawX;
			}
			if (drawY + drawHeight > clipY + clipHeight) {
				drawHeight = (clipY + clipHeight) - drawY;
			}
			if (drawWidth <= 0 || drawHeight <= 0) continue;
			g.setClip(drawX, drawY, drawWidth, drawHeight);
			g.drawImage(atlas, left - metrics[0][c], top - metrics[1][c], Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}


	/**
	 * Factory creator method, create a font from the given resources.
	 * @param path       The image name part, loaded from "/fnt" + path + ".png".
	 * @param ext        The metrics name part, loaded from "cf" + ext.
	 */
	public static BitmapFont create(String path, String ext){
		BitmapFont font = new BitmapFont();
		font.variant = path;
		font.suffix  = ext;
		// load metrics
		font.metrics = null;
		font.loadMetrics();
		// load image
		font.atlas = null;
		font.loadAtlas();
		return font;
	}


	/** Creates a font from the default resources. */
	public static BitmapFont createDefault(){
		return new BitmapFont();
	}


	public final int lineHeight(){
		return ascent + metrics[3][glyphIndex(1062)];
	}


	public final int glyphIndex(int c) {
		int offset = c;

		//control chars
		if (c==CODE_CR) return 173;
		if (c==CODE_LF) return 174;

		if (offset>=0xff80)offset-=0xff00;

		if (offset > 0x0350) offset -= 0x0350;

		// fold 0xa8/0xb8 onto 0xc5/0xe5
		if(offset == 0xa8) offset = 0xc5;
		if(offset == 0xb8) offset = 0xe5;
		int code = offset;

		// offset lowercase letters
		if (offset >= 0x61 && offset <= 0x7a) {
			if (extended) offset += lowerShift;
			else offset -= 0x20;
		}

		// offset uppercase letters
		else if (offset >= 0xc0 && offset <= 0xdf ) offset -= 0x60;   // 192-223
		// offset extended lowercase letters
		else if(offset >= 0xe0 && offset <= 0xff){
			if (extended) offset += upperShift;
			else offset -= 0x80;
		} else if (offset >= 0x9a && offset <= 0xbf ) {// 154-191
			offset -= 0x1a;
		}

		// minus offset for first glyph
		offset -= 0x20;

		if (code == 0x80 || code == 0x88) {
			offset = extBase - 1 + 27;
		}

		if (accents && extended){
			switch (code) {
			case 167: case 223: case 226:
				offset = extBase - 1 + 69;
				break;
			case 192: case 196:
				offset = extBase - 1 + 64;
				break;
			case 194:
				offset = extBase - 1 + 65;
				break;
			case 206: case 214:
				offset = extBase - 1 + 66;
				break;
			case 211: case 220:
				offset = extBase - 1 + 67;
				break;
			case 224: case 228:
				offset = extBase - 1 + 68;
				break;
			case 238: case 246:
				offset = extBase - 1 + 70;
				break;
			case 243: case 252:
				offset = extBase - 1 + 71;
				break;
			}
		}

		if(offset < 0 || offset >= glyphCount) offset = 0;

		return offset;
	}

	final void resetSpaceWidth() {
		// metrics[2][0] = space width
		metrics[2][0] = Math.max(metrics[2][glyphIndex(111)], metrics[2][glyphIndex(1086)]) + 1;
		metrics[2][0] -= spacing*2;
	}


	/**
	 * Get width of string specified.
	 * @return int  The string width in pixels.
	 */
	public final int stringWidth(String str) {
		int strWidth       = 0;
		int strLength      = str.length();

		for (int i = 0; i < strLength; i++) {
			strWidth += charAdvance(str.charAt(i));
		}

		return strWidth;
	}


	/**
	 * Get width of byte string specified.
	 * @param chars         The byte string.
	 * @return int          The byte string width.
	 */
	final int bytesWidth(byte[] chars) {
		int  width       = 0;

		for (byte c : chars) {
			width  += (spacing + metrics[2][c+(c<0?256:0)]);
		}
		return width;
	}


	/**
	 * Get width of a part of the string specified.
	 * @param str           The String.
	 * @param lower         offset start
	 * @param upper         number of characters
	 * @return int          The width of that part.
	 */
	private int partialWidth(String str, int lower, int upper) {
		int width = 0;
		// Get string width from index lower to upper
		for (int i = lower; i < lower+upper && i < str.length(); i++) {
			width += charAdvance(str.charAt(i));
		}
		return width;
	}
}
