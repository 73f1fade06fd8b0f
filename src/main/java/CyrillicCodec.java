/**
 * Converts text between Java strings and two byte encodings: indices into a fixed alphabet string,
 * used by the stream read and write methods, and glyph indices from widthTable, used for display,
 * measuring and wrapping. decodeText loads a resource, reverses an XOR layer or a UTF-16LE form
 * when the leading bytes call for it, and maps each character to a glyph index. wrapLines cuts
 * such glyph text into lines by adding spacing plus each glyph's width from metrics row 2;
 * insertHyphens can first add soft-hyphen marks (-84) as extra break points. The string read and
 * write methods need stream to be assigned first.
 */
class CyrillicCodec {
	/**
	 * Gives glyphIndex for encoding and the metrics and spacing for widths; every instance method
	 * that encodes or measures reads it.
	 */
	final BitmapFont widthTable;
	/** Stream that strings are read from and written to. */
	ArrayUtil stream;

	public CyrillicCodec(GameCanvas display, BitmapFont w) {
		widthTable = w;
	}

	/**
	 * Each byte is read as unsigned and used as an index into the alphabet, and indices past its
	 * end become a space. Example: byte -1 is read as 255. Null or empty input gives "".
	 */
	public static String bytesToString(byte[] s) {
		if (s == null || s.length == 0) {
			return "";
		} else {
			String a = "";

			for (int i = 0; i < s.length; ++i) {
				char c = ' ';
				int b = s[i];
				if (b < 0) {
					b += 256;
				}
				if (b < " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
						.length()) {
					c = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
							.charAt(b);
				}
				a = a + c;
			}

			return a;
		}
	}

	/**
	 * Same mapping as bytesToString, but indices past the end fall back to charAt(0). There is no
	 * null check, so a null array throws from the for-each loop.
	 */
	static final String bytesToText(byte[] s) {
		String a = "";
		int c1;
		for (byte c : s) {
			c1 = c;
			if (c1 < 0) c1 += 256;
			if (c1 >= " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
					.length()) c1 = 0;
			a += "" + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
					.charAt(c1);
		}
		return a;
	}

	static final String[] bytesArrayToStrings(byte[][] s) {
		String[] a = new String[s.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = bytesToText(s[i]);
		}
		return a;
	}

	/**
	 * The byte is read as unsigned and used as an index; values past the end of the alphabet are
	 * replaced by 0.
	 */
	static char byteToChar(byte b) {
		int b1 = b;
		if (b1 < 0) b1 += 256;
		if (b1 >= " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
				.length()) b1 = 0;
		return " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
				.charAt(b1);
	}

	/**
	 * The int glyph index is cast to byte, so it keeps only its low 8 bits.
	 */
	final byte charToByte(char c) {
		return (byte) widthTable.glyphIndex(c);
	}

	/**
	 * Returns false if either array is shorter than len. Otherwise compares the first len bytes
	 * and stops at the first difference; len 0 gives true.
	 */
	public static boolean prefixEquals(byte[] s, byte[] s1, int len) {
		if ((s.length < len) || (s1.length < len))
			return false;
		boolean bEq = true;
		for (int i = 0; bEq && i < len; i++) {
			if (s[i] != s1[i]) bEq = false;
		}
		return bEq;
	}

	/**
	 * The bytes are compared with the glyph indices of '\n' and '\r', not the raw characters. Both
	 * loops keep at least one byte: [\n, A, \r] becomes [A], and [\n] is returned as it is. Every
	 * removed byte allocates a new array, and input with nothing to strip is returned as the same
	 * object.
	 */
	public final byte[] trimNewlines(byte[] s) {
		byte b_return = charToByte('\n');
		byte b_return_1 = charToByte('\r');
		if (s != null && s.length > 0) {
			while (s.length >= 2 && (s[0] == b_return || s[0] == b_return_1)) {
				byte[] s_copy = new byte[s.length - 1];
				System.arraycopy(s, 1, s_copy, 0, s.length - 1);
				s = s_copy;
			}
			while (s.length >= 2 && (s[s.length - 1] == b_return || s[s.length - 1] == b_return_1)) {
				byte[] s_copy = new byte[s.length - 1];
				System.arraycopy(s, 0, s_copy, 0, s.length - 1);
				s = s_copy;
			}

			return s;
		}
		return s;

	}

	/**
	 * Replaces the rows in place and returns the same outer array.
	 */
	public final byte[][] trimNewlinesAll(byte[][] text) {
		if (text != null && text.length > 0) for (int i = 0; i < text.length; i++)
			text[i] = trimNewlines(text[i]);
		return text;

	}

	/**
	 * Same trimming as trimNewlines, but for zero bytes; [0, 0] becomes [0].
	 */
	public static byte[] trimZeros(byte[] s) {
		if (s != null && s.length > 0) {
			while (s.length >= 2 && s[0] == 0) {
				byte[] s_copy = new byte[s.length - 1];
				System.arraycopy(s, 1, s_copy, 0, s.length - 1);
				s = s_copy;
			}
			while (s.length >= 2 && s[s.length - 1] == 0) {
				byte[] s_copy = new byte[s.length - 1];
				System.arraycopy(s, 0, s_copy, 0, s.length - 1);
				s = s_copy;
			}

			return s;
		}
		return s;

	}

	public final byte[][] trimZerosAll(byte[][] text) {
		if (text != null && text.length > 0) for (int i = 0; i < text.length; i++)
			text[i] = trimZeros(text[i]);
		return text;

	}

	/** Reads a string from the stream.*/
	final String readString() {
		return bytesToString(stream.readBytes());
	}

	/** Reads an array of strings from the stream.*/
	final String[] readStringArray() {
		// Pairs with writeStringArray, which writes a count of 0 for both null and empty arrays,
		// so either one reads back as null.
		short num = stream.readShort();
		if (num == 0)
			return null;

		String[] result = new String[num];
		for (short i = 0; i < num; i++)
			result[i] = readString();
		return result;
	}

	/**
	 * Shifts two byte ranges by 0x43 into a new array. With eng2rus, 0x64..0x7D become 0x21..0x3A
	 * and 0x83..0xA2 become 0x40..0x5F; the other direction adds 0x43. A shifted value never falls
	 * into the second range checked, so no byte is shifted twice. Null or empty input returns the
	 * same reference.
	 */
	public static byte[] shiftAlphabet(byte[] buf, boolean eng2rus) {

		if (buf == null || buf.length <= 0) return buf;
		byte[] target = new byte[buf.length];
		int b = 0;
		for (int i = 0; i < buf.length; i++) {
			b = buf[i];
			if (b < 0) b += 256;
			if (eng2rus) {
				if (b >= 0x64 && b <= 0x7D) b -= 0x43;
				if (b >= 0x83 && b <= 0xA2) b -= 0x43;
			} else {
				if (b >= 0x21 && b <= 0x3A) b += 0x43;
				if (b >= 0x40 && b <= 0x5F) b += 0x43;
			}

			target[i] = (byte) b;
		}
		return target;
	}

	/**
	 * Same shift for one value; takes it signed or unsigned, and -125 is treated as 0x83.
	 */
	public static byte shiftAlphabetByte(int b, boolean eng2rus) {

		if (b < 0) b += 256;
		if (eng2rus) {
			if (b >= 0x64 && b <= 0x7D) b -= 0x43;
			if (b >= 0x83 && b <= 0xA2) b -= 0x43;
		} else {
			if (b >= 0x21 && b <= 0x3A) b += 0x43;
			if (b >= 0x40 && b <= 0x5F) b += 0x43;
		}
		return (byte) b;
	}

	public final byte[][] splitText(byte[] inbuf) {
		// With a width of 1000000, lines break at newline glyphs and only break for width if a
		// line is wider than that.
		return wrapLinesDefault(inbuf, widthTable, 1000000, false, true);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Does a linear search of the alphabet for each character; characters not found stay 0, and so
	 * read back as a space. Null input returns null.
	 */
	public static byte[] textToBytes(String text) {
		byte[] result = null;
		if (text != null && text != "") {
			result = new byte[text.length()];

			for (int i = 0; i < text.length(); i++) {
				result[i] = 0;
				char ch = text.charAt(i);

				for (int u = 0; u < " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
						.length(); u++) {
					if (" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ    abcdefghijklmnopqrstuvwxyz     абвгдежзийклмнопрстуфхцчшщъыьэюя          \r\n"
							.charAt(u) == ch) {
						result[i] = (byte) u;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Produces glyph indices from widthTable, not the alphabet indices that textToBytes and the
	 * stream use.
	 */
	final byte[] toBytes(String s) {
		byte[] text = new byte[s.length()];
		for (int i = 0; i < text.length; i++) {
			text[i] = (byte) widthTable.glyphIndex(s.charAt(i));
		}
		return text;
	}

	final byte[][] toByteArrays(String[] src) {
		byte[][] text = new byte[src.length][];
		for (int i = 0; i < text.length; i++) {
			text[i] = toBytes(src[i]);
		}
		return text;
	}

	final byte[][][] toByteArrays2d(String[][] src) {
		byte[][][] text = new byte[src.length][][];
		for (int i = 0; i < text.length; i++) {
			text[i] = toByteArrays(src[i]);
		}
		return text;
	}

	/** Writes string to the output stream.*/
	final void writeString(String s) {
		// Uses alphabet indices, the same table that readString decodes with.
		stream.writeBytes(textToBytes(s));
	}

	/** Writes array of strings to the output stream.*/
	final void writeStringArray(String[] arr) {

		if (arr != null && arr.length > 0) {
			int len = arr.length;
			stream.writeShort((short) len);
			for (int i = 0; i < len; i++)
				writeString(arr[i]);
		} else {
			// empty array: two zero bytes as the count
			stream.buffer[stream.position] = 0;
			stream.position++;
			stream.buffer[stream.position] = 0;
			stream.position++;
		}
	}

	/**
	 * Width is spacing plus the metrics row 2 value, and 0 when that value is not positive. The
	 * result is cast to byte.
	 */
	public final byte charWidth(byte b) {
		int retVal = 0;
		if (widthTable.metrics[2][b < 0 ? b + 256 : b] > 0) retVal = widthTable.spacing + widthTable.metrics[2][b < 0 ? b + 256 : b];
		// glyphs -82 and -83 take no width
		if (b == -82 || b == -83) retVal = 0;
		return (byte) retVal;
	}

	/**
	 * XORs buf in place and returns it. When the key is above 0xFF, only the first byte is XORed,
	 * with the key's low 8 bits, and the key is then set to 0; for key 0x105, the first byte gets
	 * ^0x05 and the rest are unchanged.
	 */
	public static final byte[] xorBytes(byte[] buf, int xorkey) {

		int buflen = buf.length;
		for (int i = 0; i < buflen; i++) {
			buf[i] ^= xorkey;
			if (xorkey > 0xFF) xorkey = 0;
		}
		return buf;
	}

	public final byte[] decodeText(String fileName, char replaceChar) {

			byte[] res = null;
			byte[] xor = null;
			// Gets the resource length first; loadResource is given that count, and res is sized
			// from it.
			int numBytes = ResourceLoader.instance.getResourceLength(fileName);

			if ((xor = ResourceLoader.instance.loadResource(fileName, numBytes)) == null || xor.length <= 0)
				return null;
			int lengthOfXorArray = xor.length;
			res = new byte[numBytes];

			// The first two bytes choose the decoding. ";C" and 0x9B 0x9B use xorCycle with the
			// shared key, and "Z#" uses xorBytes with 0x05. The later checks look at the decoded
			// bytes.
			if (xor.length > 1 && xor[0] == ';' && xor[1] == 'C') xor = ResourceLoader.xorCycle(xor, ResourceLoader.xorKey);
			else if (xor.length > 1 && xor[0] == (byte) 0x9b && xor[1] == (byte) 0x9b)
				xor = ResourceLoader.xorCycle(xor, ResourceLoader.xorKey);
			else if (xor.length > 1 && xor[0] == 'Z' && xor[1] == '#') xor = xorBytes(xor, 0x05);
			byte withskip = 0;
			// A leading '_' after decoding means the first two bytes are skipped.
			if (xor.length >= 1 && xor[0] == '_') withskip = 2;
			// A UTF-16LE byte order mark sends the data to utf16ToBytes and skips all the steps
			// below.
			if (xor.length >= 2 && xor[0] == (byte) 0xff && xor[1] == (byte) 0xfe)
				return utf16ToBytes(xor);


			int charCount = xor.length - withskip;
			int b;
			int offset = withskip;
			int lengthPlusOffset = charCount + offset;
			// the text ends at the first zero byte
			for (int z = offset; z < lengthPlusOffset; z++) {
				if (xor[z] == (byte) 0) {
					charCount = z - offset;
					lengthOfXorArray = z;
					break;
				}
			}
			// Copies bytes as unsigned values, so each byte becomes a char with the same value
			// before the fixes below.
			char[] chars = new char[charCount];
			for (int i = 0; i < chars.length; i++) {
				b = xor[i + offset];
				if (b < 0) b += 256;
				chars[i] = (char) b;
			}

			// Runs over the same span as the copy. replaceChar and values below 0x0A become
			// spaces, and 0xC0..0xFF move up by 0x350: 0xC0 (192) becomes U+0410 and 0xFF becomes
			// U+044F.
			for (int i = offset; i < lengthOfXorArray; i++) {
				b = xor[i];
				if (b < 0) b += 256;
				if (b == 0) break;
				if (b == replaceChar) chars[i - offset] = ' ';
				if (b < 0x0a) chars[i - offset] = ' ';
				if (b >= 0xC0 && b <= 0xFF) chars[i - offset] = (char) (b + 0x350);
			}

			// If glyphIndex throws, the exception is swallowed, and the array returns with the
			// bytes not yet filled left at 0.
			try {
				res = null;
				res = new byte[chars.length];
				for (int c = 0; c < chars.length; c++) {
					res[c] = (byte) widthTable.glyphIndex(chars[c]);
				}

			} catch (Exception e) {

			}
			return res;

	}

	public final byte[] decodeDefault(String fileName) {
		return decodeText(fileName, ' ');
	}


	/**
	 * Splits text into lines narrower than width. scopeSearchWord breaks lines at spaces and
	 * punctuation, hyphenation also allows breaks at inserted soft hyphens.
	 */
	final byte[][] wrapLines(byte[] formatLine, BitmapFont metric, int width,
								 boolean scopeSearchWord, boolean newLinesCond, boolean hyphenation) {

		if (hyphenation) {
			// Marks are inserted before measuring. Their value -84 is given zero width below, so
			// they only add break points.
			formatLine = insertHyphens(formatLine);
		}

		int[][] metrics = metric.metrics;
		int spacing = metric.spacing;

		// '#' is treated as a line break
		byte hashMark = charToByte('#');

		final byte space = charToByte(' ');
		final byte dot = charToByte('.');
		final byte comma = charToByte(',');
		final byte dash = charToByte('-');
		final byte enter = charToByte('\n');
		final byte enter2 = charToByte('\r');

		int l = formatLine.length;
		// Starts with room for 100 lines and grows by 100 whenever fewer than 10 slots are left.
		byte[][] wrappedLines = new byte[100][];

		// prev_chunk is where the current line starts, offset is the last allowed break point,
		// curW is the width of the line so far, and nW is the width since offset.
		int offset = 0;
		int prev_chunk = 0;
		int curW = 0;
		int nW = 0;
		int linesCnt = 0;
		int insertReturnIndex = -1;
		/** цикл разделения текста на строки шириной, заданной аргументом текущего метода */
		for (int l1 = 0; l1 < l; l1++) {

			if (linesCnt + 10 > wrappedLines.length) {
				wrappedLines = ArrayUtil.resize(wrappedLines, wrappedLines.length + 100, false);
			}

			int c = formatLine[l1];

			// The byte is overwritten in the caller's array, but c keeps the '#' value. A '#'
			// therefore forces a break only when scopeSearchWord is set.
			if (c == hashMark) {
				formatLine[l1] = enter;
			}
			int alphC = c;
			if (alphC < 0) alphC += 256;

			int cw = 0;
			// Glyphs -82, -83 and -84, and glyphs with no positive width, add nothing to curW.
			if (c != -82 && c != -83 && metrics[2][alphC] > 0 && c != -84) {
				cw = spacing + (metrics[2][alphC]);
			}
			/** анализ признака принудительного перехода на новую строку (встретился \n или \r) */
			if ((c == enter) || (c == enter2) || (scopeSearchWord && c == hashMark)) {
				// Makes curW larger than width so that the else branch below emits the line at
				// this byte.
				offset = l1;
				curW = width + 100;
				insertReturnIndex = l1;
				c = 0;
				nW = 0;
			}
			/** основной алгоритм разбиения текста на строки*/
			if (curW + cw < width && l1 < l - 1) {
				if (scopeSearchWord) {
					curW += cw;
					nW += cw;
					/*если символ - пробел, то обрабатываем слово*/
					if (c == space) {
						nW = 0;
						offset = l1;
					}
					/*если символ - точка, запятая, дефис или мягкий перенос, то обрабатываем слово*/
					if (c == dot || c == comma || c == dash || hyphenation && c == (byte) '¬')
					{
						// Width of the punctuation byte itself, or of the dash glyph when
						// hyphenation is on, since a soft hyphen is shown as a dash at a line end.
						// The break is placed after the punctuation only if that width still fits.
						int sep = (formatLine[l1] != -82 && formatLine[l1] != -83) ? spacing + (metrics[2][(formatLine[l1] < 0 ? formatLine[l1] + 256 : formatLine[l1])]) : 0;
						if (hyphenation) {
							sep = spacing + (metrics[2][(dash < 0 ? dash + 256 : dash)]);
						}
						if (curW + sep < width) {
							nW = 0;
							offset = l1 + 1;
						} else {
							/* не упираемся ли в тупик (если да, то принудительно запихиваем как есть) */
							if (prev_chunk >= offset) {
								nW = 0;
								offset = l1;
							}
						}
					}

				}
			} else {
				if (l1 >= l - 1) {
					// At the end of the input, the break point is moved past the last byte so the
					// tail is included.
					offset = l1 + 1;
				}
				if (prev_chunk >= l1) {
					curW = 0;
				} else {
					// No break point since the line start, so the word is cut just before the
					// current byte.
					if (prev_chunk >= offset) {
						offset = l1 - 1;
						nW = 0;
					}

					if (prev_chunk < offset) {
						// After a forced break, the chunk is one byte longer so it includes the
						// newline byte. Math.min keeps the copy inside the input.
						byte[] chunk = new byte[offset - prev_chunk - (insertReturnIndex >= 0 ? -1 : 0)];

						int bytesLen = Math.min(chunk.length, l - prev_chunk);

						System.arraycopy(formatLine, prev_chunk, chunk, 0, bytesLen);
						wrappedLines[linesCnt] = chunk;
					} else {
						wrappedLines[linesCnt] = new byte[1];
						wrappedLines[linesCnt][0] = 0;
						offset = l1 + 1;
					}
					linesCnt++;
					// A newline followed by another newline glyph skips both, so a "\r\n"-style
					// pair gives one line break.
					if ((insertReturnIndex >= 0)
							&& (offset + 1) < l && (
							formatLine[offset + 1] == enter || formatLine[offset + 1] == enter2)) {
						offset += 2;
					}
					// The next line starts with the width of the partial word carried over plus
					// the current glyph.
					curW = nW + cw;
					prev_chunk = offset + ((offset < l && formatLine[offset] == 0) ? 1 : 0);
					// пропускаем ведущие нулевые байты, вычитая их ширину
					if (insertReturnIndex < 0) {
						while ((prev_chunk < l) && formatLine[prev_chunk] == 0 && prev_chunk < offset - 1) {
							curW -= (spacing + (metrics[2][0]));
							prev_chunk++;
						}
					}
					if (scopeSearchWord) {
						if (c == space) {
							nW = 0;
							offset = l1;
						}
						if (c == dot || c == comma || c == dash) {
							nW = 0;
							offset = l1 + 1;
						}
					}

					insertReturnIndex = -1;
				}
			}
		}
		// Trims the unused capacity down to the lines actually emitted.
		wrappedLines = ArrayUtil.truncate(wrappedLines, linesCnt);

		/** чистка служебных символов: подчистка от мягких переносов */
		if (hyphenation) {
			for (int i = 0; i < wrappedLines.length; i++) {
				if (wrappedLines[i] != null && wrappedLines[i].length > 0) {
					// (byte)'¬' is -84, the mark from insertHyphens. A mark at the end of a line
					// becomes the dash glyph, and all others are removed from the line.
					if (wrappedLines[i][wrappedLines[i].length - 1] == (byte) '¬') {
						wrappedLines[i][wrappedLines[i].length - 1] = dash;
					}
					int count = 0;
					for (int idx = 0; idx < wrappedLines[i].length; idx++) {
						if (wrappedLines[i][idx] == (byte) '¬') count++;
					}
					byte[] linesCopy = new byte[wrappedLines[i].length - count];
					int offs = 0;
					for (int idx = 0; idx < wrappedLines[i].length; idx++) {
						if (wrappedLines[i][idx] == (byte) '¬') {
							offs++;
						} else {
							linesCopy[idx - offs] = wrappedLines[i][idx];
						}
					}
					wrappedLines[i] = linesCopy;
				}
			}
		}
		return wrappedLines;
	}

	/** переход к вызову с флагом дефолт*/
	final byte[][] wrapLinesDefault(byte[] formatLine, BitmapFont metric, int width,
										boolean scopeSearchWord, boolean newLinesCond) {
		return wrapLines(formatLine, metric, width, scopeSearchWord, newLinesCond, false);
	}

	/** Inserts soft hyphen marks (-84) at allowed break points inside Russian words. */
	final byte[] insertHyphens(byte[] s) {
		// The letter tests run on a shifted copy, while output copies bytes from the unshifted
		// ref, so the result is the input with -84 marks added.
		byte[] ref = s;
		s = shiftAlphabet(s, false);

		byte chS = charToByte('с');
		byte chT = charToByte('т');
		byte chV = charToByte('в');
		byte chD = charToByte('д');
		byte chP = charToByte('п');
		byte chR = charToByte('р');
		byte chE = charToByte('е');
		byte chI = charToByte('и');
		byte chO = charToByte('о');
		byte chA = charToByte('а');
		byte chYo = charToByte('ё');
		byte chU = charToByte('у');
		byte chY = charToByte('ы');
		byte chEh = charToByte('э');
		byte chYu = charToByte('ю');
		byte chYa = charToByte('я');
		byte chSoft = charToByte('ь');
		byte chHard = charToByte('ъ');
		byte chShortI = charToByte('й');

		int inserted = 0;
		int consonants = 0;
		boolean vowelSeen = false; // a vowel has been seen in the current word
		// Holds 1.5 times the input length at the start. For a 1-byte input this is 0, and the
		// growth step below makes it 5 before the first write.
		byte[] output = new byte[(s.length >> 1) * 3];

		for (int i = 0; i < s.length; i++) {
			// Positions 0, 1 and the last byte are never tested, so no mark is placed next to
			// them.
			if (i > 1 && i < s.length - 1) {
				if ((s[i] >= 0x40 && s[i] <= 0x5F) || (s[i] >= -125 && s[i] <= -94)) {
					consonants++;
				} else {
					consonants = 0;
					vowelSeen = false;
				}
				boolean c1 = (s[i] >= 0x40 && s[i] <= 0x5F) || (s[i] >= -125 && s[i] <= -94);
				boolean c2 = (s[i + 1] >= 0x40 && s[i + 1] <= 0x5F) || (s[i + 1] >= -125 && s[i + 1] <= -94);
				boolean isVowel = s[i] == chE || s[i] == chI || s[i] == chO || s[i] == chA || s[i] == chYo
						|| s[i] == chU || s[i] == chY || s[i] == chEh || s[i] == chYu || s[i] == chYa;

				if (!vowelSeen && isVowel) {
					vowelSeen = true;
				}
				// A break is considered only after a vowel, inside a run of more than two letters
				// matched by the range tests, when both this byte and the next match.
				if (consonants > 2 && c1 && c2 && vowelSeen) {
					boolean sl1 = c2 && (i + 2) < s.length
							&& ((s[i + 2] >= 0x40 && s[i + 2] <= 0x5F) || (s[i + 2] >= -125 && s[i + 2] <= -94));
					boolean sl2 = sl1 && (i + 3) < s.length
							&& ((s[i + 3] >= 0x40 && s[i + 3] <= 0x5F) || (s[i + 3] >= -125 && s[i + 3] <= -94));
					boolean sp = s[i + 1] == chE || s[i + 1] == chI || s[i + 1] == chO || s[i + 1] == chA
							|| s[i + 1] == chYo || s[i + 1] == chU || s[i + 1] == chY || s[i + 1] == chEh
							|| s[i + 1] == chYu || s[i + 1] == chYa;
					boolean sn = (i + 2) < s.length && (s[i + 2] == chE || s[i + 2] == chI || s[i + 2] == chO
							|| s[i + 2] == chA || s[i + 2] == chYo || s[i + 2] == chU || s[i + 2] == chY
							|| s[i + 2] == chEh || s[i + 2] == chYu || s[i + 2] == chYa);
					boolean sn2 = (i + 3) < s.length && (s[i + 3] == chE || s[i + 3] == chI || s[i + 3] == chO
							|| s[i + 3] == chA || s[i + 3] == chYo || s[i + 3] == chU || s[i + 3] == chY
							|| s[i + 3] == chEh || s[i + 3] == chYu || s[i + 3] == chYa);
					boolean sb = (i - 1) > 0 && (s[i - 1] == chE || s[i - 1] == chI || s[i - 1] == chO
							|| s[i - 1] == chA || s[i - 1] == chYo || s[i - 1] == chU || s[i - 1] == chY
							|| s[i - 1] == chEh || s[i - 1] == chYu || s[i - 1] == chYa);
					boolean sb2 = (i - 2) > 0 && (s[i - 2] == chE || s[i - 2] == chI || s[i - 2] == chO
							|| s[i - 2] == chA || s[i - 2] == chYo || s[i - 2] == chU || s[i - 2] == chY
							|| s[i - 2] == chEh || s[i - 2] == chYu || s[i - 2] == chYa);

					boolean breakHere = false;
					// after the prefix "пред"
					if (i >= 3 && consonants == 5 && c2 && sl1 && s[i - 4] == chP && s[i - 3] == chR
							&& s[i - 2] == chE && s[i - 1] == chD) {
						breakHere = true;
					}
					// after the prefixes "пре", "при", "про"
					if (i >= 3 && !breakHere && consonants == 4 && c2 && sl1 && s[i - 3] == chP
							&& s[i - 2] == chR && (s[i - 1] == chE || s[i - 1] == chI || s[i - 1] == chO)) {
						breakHere = true;
					}
					// after "ь", "ъ" or "й"
					if (!breakHere && consonants >= 2 && c2 && sl1
							&& (s[i - 1] == chSoft || s[i - 1] == chHard || s[i - 1] == chShortI && sb2)
							&& isVowel) {
						breakHere = true;
					}
					if (!breakHere && (sb && !isVowel || !sb && !isVowel && s[i] != chSoft && s[i] != chHard)) {
						breakHere = true;
					}
					if (breakHere && c2 && !isVowel && (s[i + 1] == chSoft
							|| !sp && (!sl1 || s[i] == chS || s[i + 1] == chT || s[i + 2] == chV))) {
						breakHere = false;
					}
					// never split doubled letters
					if (breakHere && (c2 && s[i] == s[i + 1] || consonants >= 3 && s[i - 1] == s[i - 2])) {
						breakHere = false;
					}
					// the rest of the word needs a vowel
					if (breakHere && (!vowelSeen
							|| !isVowel && (!c2 || !sp) && (!sl1 || !sn) && (!sl2 || !sn2))) {
						breakHere = false;
					}
					if (breakHere) {
						// The mark goes before s[i], so the break falls between s[i-1] and s[i].
						output[i + inserted] = -84;
						inserted++;
					}
				}
			}
			// Keeps at least 5 spare slots, growing by a quarter plus 5.
			if (output.length < s.length + inserted + 5) {
				output = ArrayUtil.grow(output, output.length + (output.length >> 2) + 5);
			}
			output[i + inserted] = ref[i];
		}
		// Cuts the output to the input length plus the number of marks.
		return ArrayUtil.copyPrefix(output, s.length + inserted);
	}


	final int measureWidth(byte[] formatLine) {
		if (formatLine == null || formatLine.length <= 0) {
			return 0;
		}
		return measureRange(formatLine, 0, formatLine.length);
	}

	/**
	 * start and end are clamped to the array; an empty range or null input gives 0. This uses the
	 * same width rule as charWidth, but it is not cast to byte.
	 */
	final int measureRange(byte[] formatLine, int start, int end) {
		if (formatLine == null || start >= end) {
			return 0;
		}
		int c;
		int[][] metrics = widthTable.metrics;
		int spacing = widthTable.spacing;
		int cw = 0;
		end = Math.min(formatLine.length, end);
		start = Math.max(0, start);
		for (int i = start; i < end; i++) {
			c = formatLine[i];
			if (c < 0) {
				c += 256;
			}
			if (metrics[2][c] > 0) {
				cw += (formatLine[i] != -82 && formatLine[i] != -83)
						? (spacing + (metrics[2][c]))
						: 0;
			}
		}
		return cw;
	}


	public final byte[] utf16ToBytes(byte[] data) {
		// skip the UTF-16LE byte order mark 0xFF 0xFE
		int skip = 0;
		int charCount = 0;
		if (data.length >= 2 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
			skip = 2;
		}
		// count characters up to a zero character
		for (int z = skip; z < data.length && (data[z] != 0 || z + 1 < data.length && data[z + 1] != 0); z += 2) {
			charCount++;
		}

		char[] chars = new char[charCount];

		int b1, b2;
		int offset = skip;

		for (int i = 0; i < charCount; i++) {
			b1 = data[offset];
			if (b1 < 0) b1 += 256;
			offset++;
			b2 = data[offset];
			if (b2 < 0) b2 += 256;
			offset++;
			// Little-endian: the second byte is the high one, so bytes 0x10 0x04 give U+0410.
			chars[i] = (char) (b2 * 256 + b1);
		}

		byte[] res = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// maps each char to its glyph index, as decodeText does for one-byte text
			res[i] = (byte) widthTable.glyphIndex(chars[i]);
		}
		return res;
	}
}
