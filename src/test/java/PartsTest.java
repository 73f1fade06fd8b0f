/*
 * Exercises the sprite, codec, font and alpha-fill parts directly, on the canvas of a running
 * MIDlet so that its resources and font are loaded. Sprites draw into plain int frames, which
 * setPixels reduces to the indices of non-zero pixels. Font and alpha checks draw into MIDP Images
 * and read them back with getRGB.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The parts through their public calls, on the device of a running MIDlet. */
public class PartsTest {
	GameCanvas canvas;
	CyrillicCodec codec;

	@Before
	public void start() throws Exception {
		canvas = Host.start();
		codec = new CyrillicCodec(canvas, canvas.font);
	}

	/**
	 * Two passes over the frame: the first counts the non-zero pixels to size the array, and the
	 * second stores their indices in ascending order.
	 */
	private static int[] setPixels(int[] frame) {
		int count = 0;
		for (int i = 0; i < frame.length; i++) {
			count += frame[i] != 0 ? 1 : 0;
		}
		int[] set = new int[count];
		for (int i = 0, n = 0; i < frame.length; i++) {
			if (frame[i] != 0) {
				set[n++] = i;
			}
		}
		return set;
	}

	@Test
	public void aSpriteIsDrawnTwoPixelsWidePlainOrRotated() {
		// 3x2 sprite: colour 1 at (0,0) and (2,1), 0 elsewhere
		RotatedSprite plain = new RotatedSprite(canvas, "sprite", 0, false);
		assertEquals(3, plain.width);
		int[] frame = new int[100];
		// In the 10-wide frame with origin (5,5), the sprite's top left lands at column 5-3/2=4
		// and row 5-2/2=4. Pixel (0,0) fills indices 44 and 45, and pixel (2,1) fills row 5,
		// columns 6 and 7 (56 and 57).
		plain.draw(frame, 10, 0, 5, 5, 0);
		assertArrayEquals(new int[] {44, 45, 56, 57}, setPixels(frame));
		assertEquals(0xFF0000, frame[44]);
		int[] turned = new int[100];
		new RotatedSprite(canvas, "sprite", 0, true).draw(turned, 10, 180, 5, 5, 0);
		// Turned 180 degrees, the set pixels move to row 4, columns 7 and 8, and row 6, columns 6
		// and 7.
		assertArrayEquals(new int[] {47, 48, 66, 67}, setPixels(turned));
	}

	@Test
	public void aWideSpriteWithALongPaletteIsDrawnCentredOnItsOrigin() {
		// 384x2 sprite, 129 colours: colour 128 at (0,0), colour 1 at (383,1)
		int[] frame = new int[400 * 20];
		new RotatedSprite(canvas, "widesprite", 0, false).draw(frame, 400, 0, 200, 10, 0);
		// The top left is at 200-384/2=8 and 10-2/2=9. Colour 128 at (0,0) fills 9*400+8=3608 and
		// 3609, and colour 1 at (383,1) fills 10*400+391=4391 and 4392. Index 128 is the first one
		// past 127.
		assertArrayEquals(new int[] {3608, 3609, 4391, 4392}, setPixels(frame));
		assertEquals(0x00FF00, frame[3608]);
		assertEquals(0xFF0000, frame[4391]);
	}

	@Test
	public void decodeTextReadsWindows1251AndItsOtherForms() {
		// Each resource decodes to glyph codes of the codec's alphabet, not to chars, and a
		// missing resource gives null.
		assertArrayEquals(new byte[] {64, (byte) 162, 33}, codec.decodeDefault("t_1251"));
		assertArrayEquals(new byte[] {33, 34}, codec.decodeDefault("t_skip"));
		assertArrayEquals(new byte[] {33, 95}, codec.decodeDefault("t_utf16"));
		assertArrayEquals(new byte[] {27, 35, 33, 34}, codec.decodeDefault("t_hidden"));
		assertNull(codec.decodeDefault("missing"));
	}

	@Test
	public void glyphBytesAndRowCountsPast127() {
		assertEquals('я', CyrillicCodec.byteToChar((byte) 162));
		assertEquals(' ', CyrillicCodec.byteToChar((byte) 175));
		byte[][] rows = new byte[200][];
		byte[][] spaced = new byte[200][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = codec.toBytes("\nA");
			spaced[i] = new byte[] {0, 33, 0};
		}
		// toBytes("\nA") keeps a leading newline that trimNewlinesAll removes. Filling 200 rows
		// and checking row 199 proves that both trims run past index 127.
		assertArrayEquals(new byte[] {33}, codec.trimNewlinesAll(rows)[199]);
		assertArrayEquals(new byte[] {33}, codec.trimZerosAll(spaced)[199]);
	}

	@Test
	public void stringsRoundTripThroughTheStream() {
		codec.stream = new ArrayUtil();
		// The buffer starts at only 8 bytes, less than the strings below take. position is set
		// back to 0 before reading, and the empty array written last reads back as null.
		codec.stream.buffer = new byte[8];
		codec.writeString("Привет, World");
		codec.writeStringArray(new String[] {"a", "Бб"});
		codec.writeStringArray(new String[0]);
		codec.stream.position = 0;
		assertEquals("Привет, World", codec.readString());
		assertArrayEquals(new String[] {"a", "Бб"}, codec.readStringArray());
		assertNull(codec.readStringArray());
	}

	@Test
	public void wrapLinesBreaksAtSpacesAndMarksAndHyphenatesRussianWords() {
		BitmapFont font = canvas.font;
		// The width of "one two t" fits "one two" but not "three", so the break falls at the
		// space. '#' and '\n' also break lines, even at width 200.
		byte[][] lines = codec.wrapLines(codec.toBytes("one two three"), font, font.stringWidth("one two t"), true, false, false);
		assertEquals(2, lines.length);
		assertEquals("one two", CyrillicCodec.bytesToText(lines[0]));
		assertEquals("three", CyrillicCodec.bytesToText(lines[1]));
		assertEquals(3, codec.wrapLines(codec.toBytes("a#b#c"), font, 200, true, false, false).length);
		assertEquals(2, codec.wrapLines(codec.toBytes("a\nb"), font, 200, true, false, false).length);
		String word = "электростанции";
		// The last flag true is what lets the Russian word split. The check removes the '-' from
		// each line and requires the joined pieces to equal the word.
		lines = codec.wrapLines(codec.toBytes(word), font, font.stringWidth("электрост"), true, false, true);
		assertTrue(lines.length > 1);
		String first = CyrillicCodec.bytesToText(lines[0]);
		assertTrue(first, first.endsWith("-"));
		String joined = first.substring(0, first.length() - 1);
		for (int i = 1; i < lines.length; i++) {
			joined += CyrillicCodec.bytesToText(lines[i]).replace("-", "");
		}
		assertEquals(word, joined);
	}

	@Test
	public void theFontsMeasureAndDrawInTheCodecsAlphabet() {
		BitmapFont font = BitmapFont.createDefault();
		BitmapFont bold = BitmapFont.create("b", "b");
		// The default font has 173 glyphs, yet '\n' maps to index 174, past that count. The font
		// created with an empty first argument has 100.
		assertEquals(173, font.glyphCount);
		assertEquals(100, font.glyphIndex('a'));
		assertEquals(64, font.glyphIndex('А'));
		assertEquals(162, font.glyphIndex('я'));
		assertEquals(174, font.glyphIndex('\n'));
		assertEquals(font.charAdvance('W') + font.charAdvance('ж'), font.stringWidth("Wж"));
		assertEquals(font.stringWidth("Wж"), font.bytesWidth(codec.toBytes("Wж")));
		assertTrue(bold.stringWidth("Wж") >= font.stringWidth("Wж"));
		BitmapFont small = BitmapFont.create("", "s");
		assertEquals(100, small.glyphCount);
		// The newline between A and B adds no width.
		assertEquals(small.charAdvance('A') + small.charAdvance('B'), small.stringWidth("A\nB"));
		assertEquals(1 + font.metrics[3][font.glyphIndex('Ц')], font.lineHeight());
		Image image = Image.createImage(40, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 20);
		// With the clip limited to 10 columns, every lit pixel of "WWWW" must have x%40 below 10,
		// and at least one must be lit.
		g.setClip(0, 0, 10, 20);
		font.drawString(g, "WWWW", 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] pixels = new int[40 * 20];
		image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
		int inside = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				assertTrue(i % 40 < 10);
				inside++;
			}
		}
		assertTrue(inside > 0);
	}

	@Test
	public void fillAlphaRectFillsThroughDrawRgbWithTheAlphaGiven() {
		assertFalse(AlphaCanvas.supportsAlpha());
		Image image = Image.createImage(8, 8);
		Graphics g = image.getGraphics();
		AlphaCanvas.fillAlphaRect(g, 2, 2, 4, 4, 0x00FF00, 128);
		// Alpha 128 becomes 0x80 in the top byte, above the RGB 0x00FF00. The corner pixels (0,0)
		// and (6,6) lie outside the 4x4 rect from (2,2), so they keep the image's white.
		assertEquals(0x8000FF00, AlphaCanvas.pixelBuffer[0]);
		int[] pixels = new int[64];
		image.getRGB(pixels, 0, 8, 0, 0, 8, 8);
		assertEquals(0x00FF00, pixels[2 * 8 + 2] & 0xFFFFFF);
		assertEquals(0xFFFFFFFF, pixels[0]);
		assertEquals(0xFFFFFFFF, pixels[6 * 8 + 6]);
	}
}
