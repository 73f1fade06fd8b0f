public final class RotatedSprite {
	int width, height, palette[];
	boolean mirrored = false;
	short anchorMode = 0;

	GameCanvas engine;
	byte[] pixels;
	
	public RotatedSprite(GameCanvas parent, String path, int iAnchor, boolean iMirrored) {
		engine    = parent;
		load(path);
		anchorMode = (short)iAnchor;
		mirrored   = iMirrored;
	}

	/**
	 * Load an image and prepare for drawing.
	 * @param path      The path and filename to load from.
	 */
	private final void load(String path){
		byte[] buf = ResourceLoader.instance.loadResource(path, -1);
		width      = (short)readHeaderValue(buf, (byte)0);
		height     = (short)readHeaderValue(buf, (byte)1);
		palette    = readPalette(buf);
		pixels     = extractPixels(buf, false, 0, 0, 0, 0);
	}


	/**
	 * Draw sprite onto the specified 1D int array image buffer.
	 * @param frameBuffer  The int array image buffer.
	 * @param frameWidth   The width of the image buffer.
	 * @param angle        The angle to draw at.
	 * @param offX         The horizontal offset of the origin.
	 * @param offY         The vertical offset of the origin.
	 * @param offZ         The offset from the center of the sprite to use as the rotation center.
	 */
	public final void draw(int[] frameBuffer, int frameWidth, int angle, int offX, int offY, int offZ) {

		int drawX, drawY;

		int originX = offX-(width>>1);
		int originY = offY-(height>>1);
		short idx = ArrayUtil.clamp(0, 360, angle);
		byte[] renderData = pixels;

		int xStart = 0;
		int xEnd = width;
		int yEnd = height;

		int rcenter = width>>1;

		int vcenter = (anchorMode == 0) ? (height+(rcenter>>1)) : height>>1;
		int fcenter = vcenter + offZ;

		int[] palette = this.palette;

		int cos = ArrayUtil.cosTable[idx];
		int sin = ArrayUtil.sinTable[idx];

		int originOffset = fcenter;
		int x0 = -originOffset * cos + ((rcenter + originX) << 16);
		int y0 = -originOffset * sin + (offY << 16);
		int p  = 0;
		int x  = 0;
		int y  = 0;

		// Cycle columns and rows checking for the associated locations in
		// the renderData byte array which have color data.  Check if each
		// pixel exists on the screen bounds and then set the associated
		// pixel in the 1D int array frame buffer.
		for (int i = xStart; i < yEnd; i++) {
			
			x = -rcenter * cos;
			y = -rcenter * sin;
			
			for (int j = xStart; j < xEnd; j++) {

				if (renderData[p] != 0) {

					if (mirrored) {
						drawX = (x0+y)>>16;
						drawY = (y0-x)>>16;
					}
					else {
						drawX = j + originX;
						drawY = i + originY;
					}

					int loc = drawX + drawY*frameWidth;

					if (drawX >= 0 && drawY >= 0 && drawX < frameWidth) {
						if (loc >= 0 && loc < frameBuffer.length) {
							int  color = palette[renderData[p] & 0xff];
							frameBuffer[loc] = color;

							// each pixel is drawn two screen pixels wide
							if (++drawX < frameWidth){
								if (loc+1 >= 0 && loc+1 < frameBuffer.length) {
									frameBuffer[loc+1] = color;
								}
							}
						}
					}
				}

				x += cos;
				y += sin;
				p++;
			}

			x0 += cos;
			y0 += sin;
		}
	}

	//       byte 3  : alpha palette flag
	//       byte 4  : compression flag
	//       byte 5  : palette count
	//       palette : 3 bytes per entry, 4 with alpha
	//       width, height : 16-bit values after the palette
	//       data    : pixel bytes

	/**
	 * Read a value from the file header: 0 for the width, 1 for the
	 * height, 2 for the compression flag.  Compensate for signed/unsigned issues.
	 * @param buf          The source file data buffer.
	 * @param offset       Which header value to read.
	 * @return             The resultant value.
	 */
	private static int readHeaderValue(byte[] buf, byte offset) {
		int result = 0;
		boolean alpha = (buf[3] == 1);
		short tempShort;

		if (offset == 2) {
			return buf[4];
		}

		result = buf[5];
		if (result < 0) result += 256;


		int p = 5 + (alpha ? (result*4):(result*3));

		if (offset == 0) {
			p++;
			tempShort = (short)buf[p];
			if (tempShort < 0) tempShort += 256;
			p++;
			result = tempShort;
			tempShort = (short)buf[p];
			if (tempShort < 0) tempShort += 256;
			result = (result<<8) | tempShort;
		}

		if (offset == 1) {
			p += 2;
			p++;
			tempShort = (short)buf[p];
			if (tempShort < 0) tempShort += 256;
			p++;
			result = tempShort;
			tempShort = (short)buf[p];
			if (tempShort < 0) tempShort += 256;
			result = (result<<8) | tempShort;
		}
		return result;
	}

	/**
	 * Read the palette color data from the buffer.
	 * @param srcBuffer    The source file data buffer.
	 * @return              The resultant palette array.
	 */
	private static int[] readPalette(byte[] srcBuffer) {
		int    p        = 3;
		int    r        = 0;
		int    g        = 0;
		int    b        = 0;
		int[]  palette  = null;

		boolean alpha = (srcBuffer[3] == 1);

		p++;
		p++;

		int pcount = srcBuffer[5];
		if (pcount < 0) pcount += 256;

		// Read palette, adjust for alpha / non-alpha palette
		palette = new int[pcount];

		if (!alpha) {
			for (int i = 0; i < pcount; i++) {
				p++;
				r = (srcBuffer[p] & 0xff);
				p++;
				g = (srcBuffer[p] & 0xff);
				p++;
				b = (srcBuffer[p] & 0xff);
				palette[i] = (r<<16) | (g<<8) | b;
			}
			return palette;
		}

		for (int i = 0; i < pcount; i++) {
			// a zero alpha byte marks a transparent entry, any other an opaque one
			p++;
			if (srcBuffer[p] != 0) {
				p++;
				r = ((srcBuffer[p] & 0xff))<<16;
				p++;
				g = ((srcBuffer[p] & 0xff))<<8;
				p++;
				b = ((srcBuffer[p] & 0xff));
				palette[i] = 0xFF000000 | r | g | b;
			}
			else {
				p += 3;
				palette[i] = 0x00000000;
			}
		}
		return palette;
	}

	/**
	 * Read pixel color data from the buffer and store as a byte
	 * array.  Will only process the specified region if useRegion is set.
	 * @param srcBuffer    The source file data buffer.
	 * @param useRegion     Should we only use a shortened specified region of pixels
	 * @param x, y          The origin coordinate of the region if specified..
	 * @param width, height The width and height of the region if specified.
	 * @return              The loaded pixel array.
	 */
	private static byte[] extractPixels(byte[] srcBuffer, boolean useRegion, int x, int y, int width, int height) {
		int width2       = 0;
		int height2      = 0;
		int pcount       = 0;
		int p            = 0;
		int i            = 0;
		int j            = 0;
		int p2           = 0;
		short  tempShort = 0;
		byte[] drawData  = null;

		boolean alpha    = (srcBuffer[3] == 1);
		boolean compress = (srcBuffer[4] == 1);

		pcount = srcBuffer[5];
		if (pcount < 0) pcount += 256;

		// Initialize the read pointer to the width/height head
		p = (5 + (alpha ? (pcount*4):(pcount*3)));

		// If not reading a specified region
		if (!useRegion) {

			p++;

			// Read width, set it as region width
			tempShort = (short)srcBuffer[p];
			width2 = (tempShort<<8);
			p++;
			width2 |= srcBuffer[p] & 0xff;

			p++;

			// Read height, set it as region height
			tempShort = (short)srcBuffer[p];
			height2 = (tempShort<<8);
			p++;
			height2 |= srcBuffer[p] & 0xff;

			// Process signed values and adjust for signed/unsigned nighmares
			if (width2  < 0) width2  += 256;
			if (height2 < 0) height2 += 256;

			// Set rendering data array and start reading the pixel byte data
			p++;

			// If reading uncompressed then copy width*height bytes
			if (!compress) {
				drawData = new byte[width2*height2];
				i = drawData.length;
				for (j = 0; j < i; j++) {
					p++;
					drawData[j] = srcBuffer[p];
				}
				return drawData;
			}

			// Copy every byte, but skip the compression header byte
			// at the beginning of the data block

			p++;
			drawData = new byte[srcBuffer.length-p];
			i = drawData.length;

			for (j = 0; j < i; j++) {
				drawData[j] = srcBuffer[p++];
			}

			return drawData;
		}

		int k = 0;

		p++;

		// Read width, set it as region width
		tempShort = (short)srcBuffer[p];
		width2 = (tempShort<<8);
		p++;
		width2 |= srcBuffer[p] & 0xff;

		p++;
		p++;

		// Process signed values and adjust for signed/unsigned nighmares
		if (width2  < 0) width2  += 256;

		// Copy the specified region row by row
		drawData = new byte[width*height];

		p2 = (p + ((y*width2)+x));
		p2++;p2++;

		for (i = 0; i < height; i++) {

			int row = i*width2 + p2;

			for (j = 0; j < width; j++) {
				drawData[k] = srcBuffer[row + j];
				k++;
			}
		}
		return drawData;
	}
}
