// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. A plain MIDP Graphics cannot
// blend, so setARGBColor sets the colour and drops the alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				g.setColor(argb & 0xFFFFFF);
			}
		};
	}
}
