/*
 * Fills translucent rectangles by one of three routes: a Nokia DirectGraphics ARGB fill when a
 * one-time probe shows blending works, otherwise a drawRGB blit from a cached solid-colour buffer,
 * and finally an opaque fillRect. The probe result is cached in alphaState, so only the first
 * supportsAlpha call draws the test pixel. The canvas reports a fixed 240x320 size and paints
 * nothing itself.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlphaCanvas
extends FullCanvas
{
	static int[] pixelBuffer;
	/**
	 * 0 means not yet probed, 40 means blending was confirmed, and 60 means probed without
	 * success.
	 */
	static int alphaState = 0;
	static final int identity(int i){
		return i;
	}

	static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int col, int alpha){
		if (supportsAlpha()){
			fillDirectRect(g, x, y, w, h, col, alpha);
		}
		else {
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			// Clears the translation so drawRGB and fillRect use absolute coordinates; it is
			// restored afterwards because both attempts swallow their exceptions.
			g.translate(-translateX, -translateY);
			int absX = x + translateX;
			int absY = y + translateY;
			// drawRGB is called with scanlength 0, so every row re-reads the same first row; one
			// row of at least w entries is enough, and the buffer never shrinks.
			int bufferSize = 480;
			if (bufferSize < w) {
				bufferSize = w;
			}
			if (pixelBuffer != null && bufferSize < pixelBuffer.length) {
				bufferSize = pixelBuffer.length;
			}
			boolean useFallback = true;
			try {
				// For example, alpha 128 over black gives 0x80000000; the buffer is refilled only
				// when its size or first entry differs.
				int colargb = (alpha << 24) + col;
				if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
					if (pixelBuffer == null || pixelBuffer.length != bufferSize || pixelBuffer[0] != colargb) {
						if (pixelBuffer == null || pixelBuffer.length != bufferSize) {
							if (pixelBuffer != null) {
								pixelBuffer = null;
							}
							pixelBuffer = new int[bufferSize];
						}
						int[] buffer = pixelBuffer;
						for (int k = 0; k < buffer.length; k++) {
							buffer[k] = colargb;
						}
					}
					g.drawRGB(pixelBuffer, 0, 0, absX, absY, w, h, true);
					useFallback = false;
				}
			}
			catch (Exception exception) {/* empty */}
			if (useFallback) {
				try {
					int oldColor = g.getColor();
					g.setColor(col);
					g.fillRect(absX, absY, w, h);
					g.setColor(oldColor);
				}
				catch (Exception e) {/* empty */}
			}
			g.translate(translateX, translateY);
		}
	}

	static final void fillDirectRect(Graphics g, int x, int y, int w, int h, int col, int alpha){
		try {
			int oldColor = g.getColor();
			int argb = col + (alpha << 24);
			try {
				DirectUtils.getDirectGraphics(g).setARGBColor(argb);
			}
			catch (Exception e) {/* empty */}
			g.fillRect(x, y, w, h);
			g.setColor(oldColor);
			return;
		} catch (Exception e) {
			return;
		}
	}

	static final boolean supportsAlpha() {
		if (alphaState == 0) {
			alphaState = 60;
			try {
				Class.forName("com.nokia.mid.ui.DirectUtils");
				Class.forName("com.nokia.mid.ui.DirectGraphics");
				// draw a half-transparent black pixel over white and check that it blends
				Image image = Image.createImage(1, 1);
				Graphics graphics = image.getGraphics();
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 1, 1);
				DirectUtils.getDirectGraphics(graphics).setARGBColor(2130706432);
				graphics.fillRect(0, 0, 1, 1);
				int[] is = new int[1];
				image.getRGB(is, 0, 1, 0, 0, 1, 1);
				// The low byte is blue: a blended result lands near 128, while ignored alpha or an
				// opaque draw gives 255 or 0.
				if ((is[0] & 0xff) > 96 && (is[0] & 0xff) < 160) alphaState = 40;
			}
			catch (Exception exception) {/* empty */}
		}
		if (alphaState == 40) {
			return true;
		}
		return false;
	}

	public int getHeight() {
		return(320);
	}

	public int getWidth() {
		return(240);
	}

	public void paint(Graphics g) {
		/* empty */
	}

}
