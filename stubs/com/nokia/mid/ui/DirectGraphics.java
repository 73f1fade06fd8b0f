// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the code calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	void setARGBColor(int argb);
}
