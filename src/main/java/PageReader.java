/*
 * Shows one catalog page as a scrolling list: the child entries of a folder, or the rows of a
 * document, where rows starting with '<' are embedded text or image blocks. When the page's first
 * row starts with "@TEST@", it runs a multiple-choice test instead. The constructor derives layout
 * sizes from fonts, icons and skin images and then loads the page. loadPage builds items, and
 * layoutItems pads each block with "<>" continuation rows so it fills whole list rows. Key
 * handlers only move selected, windowStart and the marquee and velocity fields; paint eases
 * scrollPixels, bounceOffset, tailHeight and the marquee toward them on every frame, and every
 * public key handler first offers its key to handleTestKey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageReader {
	/**
	 * Added to tailHeight in the constructor and subtracted again when paint hands the header its
	 * vertical offset.
	 */
	int headerAdjust;
	int iconGap;
	int blinkTick;
	String title;
	/**
	 * Byte codes of the characters '0' to '6', looked up once through tools.charToByte so row
	 * bytes, which are stored in that coding, can be compared directly.
	 */
	byte codeZero;
	byte codeOne;
	byte codeTwo;
	byte codeThree;
	byte codeFour;
	byte codeFive;
	byte codeSix;
	/**
	 * codeForward, codeImage, codeBack, codeSize and codeText hold the codes of '>', 'i', '<', 's'
	 * and 't'. A row whose first two bytes are codeBack and codeForward is a continuation row;
	 * other rows starting with codeBack are block headers.
	 */
	byte codeForward;
	byte codeImage;
	byte codeBack;
	byte codeSize;
	byte codeText;
	/**
	 * Frames the selected row waits before its marquee starts moving; paint counts it up to 5, and
	 * every selection change resets it to 0.
	 */
	short holdTicks;
	byte scrollDir;
	byte scrollStep;
	/**
	 * Indexed by the two-digit image number in an 'i' header: the loaded image, its height in
	 * whole list rows, and the pixel offset that centres it inside those rows.
	 */
	Image[] numberImages;
	short[] imageRowHeights;
	short[] imageRowOffsets;
	/**
	 * 't' blocks read frames, frameSpans and frameOffsets, and 's' blocks read cachedLines,
	 * lineSpans and lineOffsets; in both cases the index is the header's two digits.
	 */
	byte[][][] frames;
	byte[][][] cachedLines;
	short[] frameSpans;
	short[] lineSpans;
	short[] frameOffsets;
	short[] lineOffsets;
	/**
	 * Only the first paint after construction may push the selection through the continuation rows
	 * of a leading image block.
	 */
	boolean firstRun;
	boolean testMode;
	boolean inSubpage;
	BitmapFont font;
	BitmapFont highlightFont;
	boolean emptyList;
	boolean generatedList;
	private GameCanvas host;
	/**
	 * During each paint, drawTextBlock records the end of the wrapped line closest to the selected
	 * row's centre here; paint then draws the skin[20] marker at hitX, hitY.
	 */
	int hitDistance;
	int hitX;
	int hitY;
	int maxHeight;
	byte[] arrowSprite;
	int maxWidth;
	Image itemIcon;
	Image plainIcon;
	Image interfaceIcon;
	Image markedIcon;
	short rowGap;
	short bottomHeight;
	/**
	 * Positive or negative pixel overshoot of the list; paint shifts content by half of it and
	 * decays it toward its resting value each frame.
	 */
	short bounceOffset;
	short listSlack;
	short textSlack;
	short leftMargin;
	short rightMargin;
	short topY;
	/**
	 * Current height of the header strip; paint animates it toward tailHeightTarget while
	 * host.showHeader is set and shrinks it to 0 otherwise.
	 */
	short tailHeight;
	short tailHeightTarget;
	short savedTop;
	short pad;
	/**
	 * One-entry memo for getItemType; cachedIndex -10 means empty, and it must be cleared whenever
	 * items is replaced.
	 */
	short cachedType;
	short cachedIndex;
	int indentPad;
	boolean isFolder;
	short rowHeight;
	short visibleRows;
	/**
	 * windowStart is the row the view should start at, and scrollPixels is the actual pixel
	 * scroll, which paint eases toward windowStart × (rowHeight + rowGap) unless
	 * host.instantScroll is set.
	 */
	short windowStart;
	short itemCount;
	short scrollPixels;
	int lookAhead;
	short visibleItems;
	private Tools tools;
	/**
	 * Horizontal indent for item text, used only at depth 0; see computeCenterOffset.
	 */
	int centerOffset;
	int textAreaHeight = 0;
	short textVisibleRows;
	/**
	 * Pixel scroll of the open document text, its upper limit, and a velocity that decays by one
	 * per frame.
	 */
	int textScroll;
	int textScrollMax;
	int textVelocity;
	char textStyle;
	char textAlign;
	/**
	 * Index into items counting continuation rows too; toItemIndex and toRowIndex convert between
	 * row and item indices.
	 */
	short selected;
	byte[] selectedText;
	byte[] answerSlide;
	short[] answerBounce;
	byte selectedAnswer;
	String[] answerLabels;
	byte[] arrowAnim;
	String testResult;
	byte questionBase;
	String resultImage;
	short testBottom;
	short testLeft;
	short progressHeight;
	short testRight;
	short testTop;
	short testTopPad;
	short questionIndex;
	short questionCount;
	byte questionStride;
	byte[] answers;
	boolean testFinished;
	short[] testScroller;
	short[] scrollbarLayout;
	String[] questionLines;
	byte[][] textLines;
	byte marqueeDir;
	short marqueePause;
	/**
	 * itemIds is filled only for folder pages, with each visible entry's position among its
	 * catalog siblings.
	 */
	byte[][] items;
	short[] itemIds;
	/**
	 * marqueeChars, marqueeChunk and marqueeChunkWidth are measured once in the constructor;
	 * marqueeOffset and marqueeSpeed drive horizontal scrolling of the selected row's text.
	 */
	short marqueeChars;
	short marqueeChunk;
	short marqueeChunkWidth;
	short marqueeOffset;
	short marqueeSpeed;
	short marqueeFastLimit;
	short marqueeMaxSpeed;
	short marqueeWidth;

	/**
	 * The host's tools, fonts, layout table, header image and skin images must be ready before
	 * this runs, because the constructor reads them all. It loads icons, derives the vertical
	 * layout and calls reloadAll to build items. Only then are the row counts and marquee measures
	 * computed.
	 */
	public PageReader(boolean isFolder, String title, GameCanvas host) {
		inSubpage = false;
		textVelocity = 0;
		pad = 3;
		scrollPixels = 0;
		windowStart = 0;
		holdTicks = 0;
		marqueeFastLimit = 9;
		marqueeMaxSpeed = 4;
		selected = 0;
		listSlack = 0;
		textSlack = 0;
		textVisibleRows = 0;
		indentPad = 0;
		firstRun = true;
		headerAdjust = -1;
		lookAhead = 0;
		centerOffset = 0;
		cachedIndex = -10;
		cachedType = 0;
		emptyList = false;
		generatedList = false;
		scrollDir = 0;
		this.scrollStep = 0;
		selectedText = null;
		bounceOffset = 0;
		iconGap = 0;
		blinkTick = 0;
		maxWidth = 0;
		maxHeight = 0;
		testMode = false;
		questionIndex = 0;
		questionCount = 0;
		testTopPad = 0;
		selectedAnswer = 0;
		testResult = "";
		questionStride = 0;
		questionBase = 2;
		testFinished = false;
		resultImage = null;
		marqueeDir = 1;
		marqueePause = 0;
		this.host = host;
		tools = this.host.tools;
		codeForward = tools.charToByte('>');
		codeBack = tools.charToByte('<');
		codeSize = tools.charToByte('s');
		codeText = tools.charToByte('t');
		codeImage = tools.charToByte('i');
		codeZero = tools.charToByte('0');
		codeOne = tools.charToByte('1');
		codeTwo = tools.charToByte('2');
		codeThree = tools.charToByte('3');
		this.codeFour = tools.charToByte('4');
		codeFive = tools.charToByte('5');
		codeSix = tools.charToByte('6');
		this.host.returnToInterface = false;
		// At the root (depth 0 or less), moveDown and moveUp keep two extra rows between the
		// selection and the window edge; deeper pages keep none.
		if (this.host.depth <= 0) {
			lookAhead = 2;
		} else {
			lookAhead = 0;
		}
		this.host.showLoading(true);
		boolean progress;
		// The result of startProgress decides whether finishProgress and repaintNow run at the end
		// of the constructor; the extra step here runs only in that case.
		if (progress = this.host.startProgress(3)) {
			this.host.stepProgress();
		}
		this.host.stepProgress();
		this.host.stepProgress();
		this.host.stepProgress();
		textLines = null;
		inSubpage = false;
		this.host.pendingData = null;
		// Slot counts come from the host; layoutItems drops image headers whose number is not
		// below imageSlots.
		numberImages = new Image[this.host.imageSlots];
		imageRowHeights = new short[this.host.imageSlots];
		imageRowOffsets = new short[this.host.imageSlots];
		frames = new byte[this.host.frameSlots][][];
		frameSpans = new short[this.host.frameSlots];
		frameOffsets = new short[this.host.frameSlots];
		for (int i = 0; i < numberImages.length; i++) {
			numberImages[i] = null;
			imageRowHeights[i] = 0;
			imageRowOffsets[i] = 0;
		}
		for (int i = 0; i < frames.length; i++) {
			frames[i] = null;
			frameSpans[i] = 0;
			frameOffsets[i] = 0;
		}
		this.title = title;
		this.isFolder = isFolder;
		font = this.host.font;
		highlightFont = this.host.boldFont;
		this.host.stepProgress();
		loadIcons();
		rowGap = 0;
		// A row is as tall as the tallest of the font line, the item icon and host.layout[3][8].
		int iconHeight = Math.max(font.lineHeight(), itemIcon == null ? 0 : itemIcon.getHeight());
		rowHeight = (short) Math.max(iconHeight, this.host.layout[3][8]);
		pad = (short) this.host.getPadding();
		indentPad = 0;
		iconGap = pad;
		tailHeight = 0;
		// topY leaves room for a font line, the header image and one pixel, with three more for
		// sizeClass 3. At the root it is forced to 1.
		int headerHeight = font.lineHeight() + this.host.headerImage.getHeight();
		topY = (short) Math.max(headerHeight, 0);
		topY++;
		if (this.host.sizeClass == 3) {
			topY += 3;
		}
		if (this.host.depth <= 0) {
			topY = 1;
		}
		if (this.host.skin[13] != null) {
			tailHeight = (short) Math.max(tailHeight, this.host.skin[13].getHeight());
		}
		// tailHeightTarget keeps the full strip height as the value paint animates back toward.
		tailHeight += headerAdjust;
		tailHeightTarget = tailHeight;
		// Space reserved at the bottom: the taller of skin[16] and skin[17], plus host.barPadding
		// - 1, plus 2 for sizeClass 1.
		bottomHeight = (short) (Math.max(this.host.skin[16].getHeight(), this.host.skin[17].getHeight())
				+ (this.host.barPadding - 1) + (this.host.sizeClass == 1 ? 2 : 0));
		// reciprocals holds 16.16 fixed-point values of 1/n
		this.visibleRows = (short) ((this.host.height - bottomHeight - topY
				- (!this.host.showHeader && this.host.depth > 0 ? 0 : tailHeight))
				* GameCanvas.reciprocals[rowHeight + rowGap] >> 16);
		// tailHeight is zeroed only after visibleRows used it, so with the header shown paint
		// grows the strip from 0 up to tailHeightTarget and it slides in.
		if (this.host.showHeader) {
			tailHeight = 0;
		}
		String wideChar = "\u0429";
		if (font.stringWidth("\u0429") < font.stringWidth("W")) {
			wideChar = "W";
		}
		// leftMargin is half the padding rounded up; rightMargin leaves at least one pixel beside
		// the scrollbar.
		leftMargin = (short) (pad + 1 >> 1);
		rightMargin = (short) Math.max(this.host.getScrollbarWidth() + 1, pad);
		this.host.stepProgress();
		// Items must exist before computeCenterOffset runs at the end of the constructor, because
		// it iterates over them.
		reloadAll();
		marqueeSpeed = 0;
		// Width of the text column to the right of the item icon; a selected row's text scrolls
		// only if it is wider than this.
		marqueeWidth = (short) (this.host.width - leftMargin - rightMargin - pad * 3
				- (itemIcon == null ? 0 : itemIcon.getWidth()) - iconGap);
		String commas = "";
		// marqueeChars is the number of commas whose combined width first reaches marqueeWidth;
		// paint copies at most that many characters of the selected row.
		for (; font.stringWidth(commas) < marqueeWidth; commas = commas + ",") {
		}
		marqueeChars = (short) commas.length();
		String wide = "";
		// marqueeChunk counts wide characters needed to fill the column, and marqueeChunkWidth is
		// the width of marqueeChars wide characters; paint skips whole chunks with them before
		// stepping character by character.
		for (; font.stringWidth(wide) < marqueeWidth; wide = wide + wideChar) {
		}
		marqueeChunk = (short) wide.length();
		String sample = "";
		for (short count = 0; count < marqueeChars; count++) {
			sample = sample + wideChar;
		}
		marqueeChunkWidth = (short) font.stringWidth(sample);
		this.host.stepProgress();
		resetTypeCache();
		// visibleRows came from the fixed-point reciprocal, for example (320 - 30 - 40 - 10) / 20,
		// about 12 rows. This loop also subtracts pad × 2: with pad 3, listHeight is 234, 12 rows
		// need 240, so 11 rows remain, used is 220 and listSlack is 14.
		int rows = this.visibleRows;
		int listHeight = this.host.height - topY - bottomHeight - pad * 2
				- (!this.host.showHeader && this.host.depth > 0 ? 0 : tailHeightTarget);
		int used;
		for (used = (rowHeight + rowGap) * rows; listHeight < used; used = (rowHeight + rowGap) * rows) {
			rows--;
		}
		listSlack = (short) (listHeight - used);
		visibleItems = (short) rows;
		// The same fitting for document text, using font line height instead of row pitch, which
		// gives textVisibleRows and textSlack.
		int textRows = (this.host.height - bottomHeight - topY) * GameCanvas.reciprocals[font.lineHeight()] >> 16;
		int textHeight = this.host.height - topY - bottomHeight - pad * 2
				- (!this.host.showHeader && this.host.depth > 0 ? 0 : tailHeightTarget);
		int textUsed;
		for (textUsed = font.lineHeight() * textRows; textHeight < textUsed; textUsed = font.lineHeight() * textRows) {
			textRows--;
		}
		textSlack = (short) (textHeight - textUsed);
		textVisibleRows = (short) textRows;
		if (progress) {
			this.host.finishProgress(true);
			this.host.repaintNow();
		}
		computeCenterOffset();
		this.host.iconIndent = (short) (itemIcon.getWidth() * 2);
		tools.flush();
	}

	/**
	 * Finds the least horizontal room any item label leaves in the text column, measuring option
	 * rows by the setting text they show. It then removes two icon gaps, or four from width 176.
	 * Example: available 150, narrowest room 40, iconGap 3, width 240 gives 40 - 12 = 28. It is
	 * clamped at 0; an empty items array leaves 1000 minus the gaps.
	 */
	private void computeCenterOffset() {
		centerOffset = 1000;
		int available = host.width - leftMargin - rightMargin - (itemIcon == null ? 0 : itemIcon.getWidth()) - pad * 3;
		for (int index = 0; index < items.length; index++) {
			byte[] line = items[index];
			String code = "";
			// Only rows of at most three bytes are read as option codes such as "31"; longer rows
			// are measured as they are.
			if (line != null && line.length <= 3) {
				code = Tools.bytesToText(line);
			}
			// Option rows show their setting text only outside interface mode; paint makes the
			// same substitution when drawing.
			if (host.interfaceMode <= 0) {
				if (code != null && code.equals("31")) {
					if (host.imagesEnabled) {
						line = host.texts[7][1];
					} else {
						line = host.texts[7][0];
					}
				}
				if (code != null && code.equals("35")) {
					if (host.altTextMode) {
						line = host.texts[14][1];
					} else {
						line = host.texts[14][0];
					}
				}
				if (code != null && code.equals("36")) {
					if (host.extraEnabled) {
						line = host.texts[13][1];
					} else {
						line = host.texts[13][0];
					}
				}
				if (line != null && code.equals("33")) {
					line = host.texts[4][1];
				}
				if (line != null && code.equals("34")) {
					line = host.texts[4][2];
				}
			}
			int free = available - tools.measureWidth(line);
			if (centerOffset > free) {
				centerOffset = free;
			}
		}
		centerOffset -= iconGap * 2 * (host.width < 176 ? 1 : 2);
		if (centerOffset < 0) {
			centerOffset = 0;
		}
	}

	/**
	 * In test mode, key code 10 goes to handleTestKey, which consumes it. Otherwise, when items
	 * has at least visibleItems rows, this sets both windowStart and scrollPixels so that selected
	 * lands on the window's last row and no easing happens. Example: selected 15 with 10 visible
	 * rows gives first row 6.
	 */
	public final void scrollToSelection() {
		if (handleTestKey(10)) {
			return;
		}
		if (items.length < visibleItems) {
			return;
		}
		int first;
		if ((first = selected - visibleItems + 1) < 0) {
			first = 0;
		}
		scrollPixels = (short) (first * (rowHeight + rowGap));
		windowStart = (short) first;
	}

	/**
	 * Draws the icon for a list row at depth > 0, aligned to the row's vertical centre and moved
	 * by scrollPixels. The clip follows the list area, which shrinks with half of bounceOffset.
	 */
	private final void drawItemIcon(Graphics graphics, int index) {
		boolean useItemIcon = selected != index && plainIcon != null ? false : true;
		if (!isFolder && selected == index && plainIcon != null) {
			ArrayUtil.stepByteAnimation(arrowSprite);
			if (arrowSprite[0] >= 0) {
				useItemIcon = false;
			}
		}
		// Priority order: interface icon when interface mode finds one for the row, then the
		// marked icon, then the highlighted or plain icon. On document pages the selected row
		// shows the plain icon in frames where arrowSprite[0] is non-negative.
		Image image = host.interfaceMode >= 1 && host.findInterfaceIcon(interfaceIcon, index) != null ? interfaceIcon
				: markedIcon != null && host.isMarked(index) ? markedIcon : useItemIcon ? itemIcon : plainIcon;
		if (host.depth > 0) {
			graphics.setClip(0, topY + pad - 2, host.width,
					host.height - topY - bottomHeight - pad * 2 - (bounceOffset >> 1) + 4);
			graphics.drawImage(image, leftMargin + pad,
					topY + index * (rowHeight + rowGap) + rowGap + (rowHeight >> 1) - (itemIcon.getHeight() >> 1)
							- scrollPixels + 1,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loads folder or document icons, falling back to the plain image when the highlighted one is
	 * absent. It records the largest width and height among the four icons, ignoring nulls, and
	 * creates a new arrowSprite animation on every call.
	 */
	private final void loadIcons() {
		markedIcon = tools.loadImage("f.png", false);
		interfaceIcon = tools.loadImage("itel.png", false);
		if (!isFolder) {
			itemIcon = tools.loadImage("file1.png", false);
			plainIcon = tools.loadImage("file.png", false);
			if (itemIcon == null) {
				itemIcon = plainIcon;
			}
		}
		if (isFolder) {
			itemIcon = tools.loadImage("fold1.png", false);
			plainIcon = tools.loadImage("fold.png", false);
			if (itemIcon == null) {
				itemIcon = plainIcon;
			}
		}
		maxWidth = 0;
		maxHeight = 0;
		maxWidth = maxImageWidth(markedIcon, maxWidth);
		maxWidth = maxImageWidth(interfaceIcon, maxWidth);
		maxWidth = maxImageWidth(itemIcon, maxWidth);
		maxWidth = maxImageWidth(plainIcon, maxWidth);
		maxHeight = maxImageHeight(markedIcon, maxHeight);
		maxHeight = maxImageHeight(interfaceIcon, maxHeight);
		maxHeight = maxImageHeight(itemIcon, maxHeight);
		maxHeight = maxImageHeight(plainIcon, maxHeight);
		arrowSprite = ArrayUtil.createByteAnimation(-2, 1, 1, 1, false, 0);
	}

	// 0 = plain item, 1 = inactive block, 2 = selectable block
	private byte getItemType(int index) {
		// getItemType returns the memo only when the index matches, so resetTypeCache must run
		// whenever items changes or a stale type comes back.
		if (cachedIndex == index) {
			return (byte) cachedType;
		}
		int type = 0;
		if (items[index] != null && items[index].length > 0 && items[index][0] == codeBack) {
			int start;
			// Walks back from continuation rows to the block header. A header with style '0' or
			// '1', or any image block, gives type 1; other '<' rows give type 2.
			for (start = index; start > 0 && items[start][0] == codeBack && items[start][1] == codeForward; start--) {
			}
			if (items[start].length > 2 && items[start][0] == codeBack
					&& (items[start][2] == codeOne || items[start][2] == codeZero || items[start][1] == codeImage)) {
				type = 1;
			} else {
				type = 2;
			}
		}
		cachedIndex = (short) index;
		cachedType = (short) type;
		return (byte) type;
	}

	private byte getSelectedType() {
		return getItemType(selected);
	}

	// Wraps text blocks and loads inline images, then adds "<>" continuation rows for their extra height.
	private final void layoutItems() {
		// The first pass wraps each 's' block into cachedLines, renumbers its header and loads 'i'
		// images, counting extra rows and removed rows. The second pass builds the final row array
		// with continuation rows inserted.
		cachedLines = new byte[items.length][][];
		lineSpans = new short[items.length];
		lineOffsets = new short[items.length];
		int extraRows = 0;
		int removed = 0;
		int blockCount = 0;
		byte spaceCode = tools.charToByte(' ');
		byte closeCode = tools.charToByte('>');
		byte openCode = tools.charToByte('<');
		byte textCode = tools.charToByte('s');
		byte imageCode = tools.charToByte('i');
		byte boldTwo = tools.charToByte('2');
		byte boldThree = tools.charToByte('3');
		byte centerCode = tools.charToByte('5');
		for (int index = 0; index < items.length; index++) {
			// A null row becomes a single space, so every later read of a row's first byte has
			// data.
			if (items[index] == null) {
				items[index] = new byte[1];
				items[index][0] = spaceCode;
			}
			if (items[index].length >= 5 && items[index][0] == openCode && items[index][6] == closeCode) {
				int number = (items[index][4] - 16) * 10 + (items[index][5] - 16);
				if (items[index][1] == textCode) {
					if (items[index].length > 7) {
						try {
							// The 7-byte header is split from the body; only the body is wrapped,
							// and the rebuilt row keeps the same style and align bytes.
							byte[] head = new byte[7];
							System.arraycopy(items[index], 0, head, 0, 7);
							byte[] body = new byte[items[index].length - 7];
							System.arraycopy(items[index], 7, body, 0, items[index].length - 7);
							// Styles '2' and '3' wrap in highlightFont and 5 pixels narrower;
							// interface mode takes another 5 pixels.
							BitmapFont blockFont = items[index][2] != boldTwo && items[index][2] != boldThree ? font
									: highlightFont;
							int boldInset = items[index][2] != boldTwo && items[index][2] != boldThree ? 0 : 5;
							cachedLines[blockCount] = tools.wrapLines(body, blockFont,
									host.width - (1 + leftMargin + pad + indentPad) - rightMargin
											- (host.interfaceMode <= 0 ? 0 : 5) - boldInset,
									true, false,
									host.altTextMode && items[index][3] == this.codeFour && host.interfaceMode <= 0);
							if (host.interfaceMode > 0) {
								cachedLines[blockCount] = tools.trimNewlinesAll(cachedLines[blockCount]);
								cachedLines[blockCount] = tools.trimZerosAll(cachedLines[blockCount]);
							}
							items[index] = null;
							items[index] = new byte[7 + body.length];
							items[index][0] = openCode;
							items[index][1] = textCode;
							items[index][2] = head[2];
							items[index][3] = head[3];
							// Text blocks are renumbered in order of appearance. The third
							// surviving block gets "02" whatever digits it had, so the digits
							// index cachedLines, lineSpans and lineOffsets.
							String digits = blockCount < 10 ? "0" + blockCount : "" + blockCount;
							items[index][4] = tools.charToByte(digits.charAt(0));
							items[index][5] = tools.charToByte(digits.charAt(1));
							items[index][6] = closeCode;
							System.arraycopy(body, 0, items[index], 7, body.length);
							if (items[index][3] == centerCode) {
								cachedLines[blockCount] = tools.trimZerosAll(cachedLines[blockCount]);
							}
							// Rows needed for the wrapped block, rounded so the rows end strictly
							// taller than the text. Five lines of 12 pixels with a 20-pixel pitch
							// reach 3 rows, and because 3 × 20 ≤ 60 the loop makes it 4.
							// lineOffsets then centres the text: (80 - 60) / 2 = 10.
							lineSpans[blockCount] = (short) (cachedLines[blockCount].length * font.lineHeight()
									* GameCanvas.reciprocals[rowHeight + rowGap] >> 16);
							while (lineSpans[blockCount] * (rowHeight + rowGap) <= cachedLines[blockCount].length
									* font.lineHeight()) {
								lineSpans[blockCount]++;
							}
							lineOffsets[blockCount] = (short) (lineSpans[blockCount] * (rowHeight + rowGap)
									- cachedLines[blockCount].length * font.lineHeight() >> 1);
							// Each block takes one row already, so only its further rows add to
							// extraRows.
							extraRows += lineSpans[blockCount] - 1;
							blockCount++;
						} catch (OutOfMemoryError e) {
							items[index] = null;
							removed++;
						} catch (Exception e) {
							items[index] = null;
							removed++;
						}
					} else {
						items[index] = null;
						removed++;
					}
				} else if (items[index][1] == imageCode) {
					String digits = number < 10 ? "0" + number : "" + number;
					// An image is kept only when images are enabled, its number fits numberImages
					// and a resource "/iNN.png" with non-zero length exists; otherwise its row is
					// removed.
					if (host.imagesEnabled && number < numberImages.length
							&& ResourceLoader.instance.getResourceLength("/i" + digits + ".png") > 0) {
						try {
							String name = number < 10 ? "0" + number : "" + number;
							// A page reload without reset keeps already loaded images, so only new
							// numbers are read from resources.
							if (numberImages[number] == null) {
								numberImages[number] = ResourceLoader.loadImage("/i" + name + ".png");
							}
							// Same whole-row rounding and centring as for text blocks, using the
							// image height.
							imageRowHeights[number] = (short) (numberImages[number].getHeight()
									* GameCanvas.reciprocals[rowHeight + rowGap] >> 16);
							while (imageRowHeights[number] * (rowHeight + rowGap) <= numberImages[number].getHeight()) {
								imageRowHeights[number]++;
							}
							imageRowOffsets[number] = (short) (imageRowHeights[number] * (rowHeight + rowGap)
									- numberImages[number].getHeight() >> 1);
							extraRows += imageRowHeights[number] - 1;
						} catch (OutOfMemoryError e) {
							items[index] = null;
							removed++;
						} catch (Exception e) {
							items[index] = null;
							removed++;
						}
					} else {
						items[index] = null;
						removed++;
					}
				}
			}
		}
		host.stepProgress();
		// Size of the final array: original rows, plus continuation rows, minus rows removed
		// above.
		byte[][] rows = new byte[items.length + extraRows - removed][];
		int shift = 0;
		// shift is how far each original row moves in the new array. For [A, H spanning 3, B,
		// removed, C] it becomes [A, H, <>, <>, B, C]: shift reaches 2 after H and drops back to 1
		// at the removed row.
		for (int index = 0; index < items.length; index++) {
			if (items[index] != null && items[index].length >= 5 && items[index][0] == openCode
					&& items[index][6] == closeCode) {
				int number = (items[index][4] - 16) * 10 + (items[index][5] - 16);
				if (items[index][1] == textCode) {
					if (items[index].length >= 7) {
						rows[index + shift] = items[index];
						for (int extra = 1; extra < lineSpans[number]; extra++) {
							shift++;
							rows[index + shift] = new byte[2];
							rows[index + shift][0] = openCode;
							rows[index + shift][1] = closeCode;
						}
						continue;
					}
				} else if (items[index][1] == imageCode && number < numberImages.length
						&& imageRowHeights[number] > 0) {
					rows[index + shift] = items[index];
					for (int extra = 1; extra < imageRowHeights[number]; extra++) {
						shift++;
						rows[index + shift] = new byte[2];
						rows[index + shift][0] = openCode;
						rows[index + shift][1] = closeCode;
					}
					continue;
				}
			}
			if (items[index] == null) {
				shift--;
			} else {
				rows[index + shift] = items[index];
			}
		}
		host.stepProgress();
		items = rows;
		// Copies each block's line references into arrays sized by blockCount. With at least one
		// block, lineSpans and lineOffsets keep their per-row arrays; with none they become empty.
		byte[][][] blocks = new byte[blockCount][][];
		short[] spans = new short[blockCount];
		short[] offsets = new short[blockCount];
		for (int block = 0; block < blockCount; block++) {
			spans = lineSpans;
			offsets = lineOffsets;
			if (cachedLines[block] != null) {
				blocks[block] = new byte[cachedLines[block].length][];
				for (int line = 0; line < cachedLines[block].length; line++) {
					blocks[block][line] = cachedLines[block][line];
				}
			}
		}
		lineSpans = spans;
		lineOffsets = offsets;
		cachedLines = blocks;
		// In interface mode the host's item selection is converted to a row index. Any selection
		// is then clamped into the new row range, and interface mode 6 also scrolls it into view.
		if (host.interfaceMode > 0) {
			selected = toRowIndex(host.interfaceSelection);
		}
		if (selected >= items.length) {
			selected = (short) (items.length - 1);
		}
		if (selected < 0) {
			selected = 0;
		}
		if (host.interfaceMode == 6) {
			scrollToSelection();
		}
	}

	/**
	 * Builds items for the current path entry: folder children from host.catalog, or a document,
	 * generated list, interface list or test. reset clears the image and frame caches and is
	 * passed only by reloadAll; other calls keep loaded images. Every non-test path ends in
	 * layoutItems, a cache reset and a new itemCount.
	 */
	public final void loadPage(boolean reset) {
		if (!reset && host.interfaceMode >= 1) {
			host.showLoading(true);
		}
		emptyList = false;
		generatedList = false;
		if (reset) {
			for (int i = 0; i < numberImages.length; i++) {
				numberImages[i] = null;
				imageRowHeights[i] = 0;
				imageRowOffsets[i] = 0;
			}
		}
		if (reset) {
			for (int i = 0; i < frames.length; i++) {
				frames[i] = null;
				frameSpans[i] = 0;
				frameOffsets[i] = 0;
			}
		}
		if (this.isFolder) {
			// catalog[entry][2], when present, holds a decimal child start. The row before it
			// lists the child count in field 0, and the children follow it. pathIds[depth + 1] is
			// set to that start; enterSelected later adds a child's position, so start 40 with
			// position 2 gives catalog index 42.
			short entry = host.pathIds[host.depth];
			int target = 0;
			int factor = 1;
			if (host.catalog[entry].length >= 3) {
				for (int pos = host.catalog[entry][2].length() - 1; pos >= 0; pos--) {
					target += (host.catalog[entry][2].charAt(pos) - 48) * factor;
					factor *= 10;
				}
			} else {
				// Entries without a third field use start 1, so their child count is read from
				// catalog row 0.
				target = 1;
			}
			int header = target - 1;
			host.pathIds[host.depth + 1] = (short) target;
			int count = 0;
			int multiplier = 1;
			for (int pos = host.catalog[header][0].length() - 1; pos >= 0; pos--) {
				count += (host.catalog[header][0].charAt(pos) - 48) * multiplier;
				multiplier *= 10;
			}
			int found = 0;
			byte[][] entries = new byte[count][];
			host.stepProgress();
			boolean quarter = true;
			boolean half = true;
			boolean threeQuarters = true;
			int first = header + 1;
			int end = header + count + 1;
			for (int index = header + 1; index < end; index++) {
				// Progress steps fire once each after a quarter, a half and three quarters of the
				// children are scanned.
				if (quarter && index - first > end - first >> 2) {
					quarter = false;
					host.stepProgress();
				}
				if (half && index - first > end - first >> 1) {
					half = false;
					host.stepProgress();
				}
				if (threeQuarters && index - first > (end - first >> 1) + (end - first >> 2)) {
					threeQuarters = false;
					host.stepProgress();
				}
				// A child is shown when the host marks it visible. Index 1 is hidden at the root
				// unless restricted; "32" needs allowExtra, "31" more than one image slot, and
				// "36" a non-null optionalData[0].
				if (host.isVisible(index) && (host.restricted || host.depth != 0 || index != 1)
						&& (host.allowExtra || host.catalog[index][1].length() != 2
								|| !host.catalog[index][1].equals("32"))
						&& (host.imageSlots > 1 || host.catalog[index][1].length() != 2
								|| !host.catalog[index][1].equals("31"))
						&& (host.optionalData != null && host.optionalData[0] != null
								|| host.catalog[index][1].length() != 2 || !host.catalog[index][1].equals("36"))) {
					// Entries keep their sibling position, so hidden children stay null and are
					// squeezed out below while itemIds remembers each position.
					entries[index - (header + 1)] = tools.toBytes(host.catalog[index][1]);
					found++;
				}
			}
			host.stepProgress();
			this.items = new byte[found][];
			itemIds = new short[found];
			int next = 0;
			cachedLines = new byte[this.items.length][][];
			for (short pos = 0; pos < entries.length; pos++) {
				if (entries[pos] != null && entries[pos].length > 0) {
					this.items[next] = entries[pos];
					itemIds[next] = pos;
					next++;
				}
			}
		} else {
			String name = host.catalog[host.pathIds[host.depth]][0];
			// Pages named "tes..." are decoded, split and trimmed, then handed to the test code;
			// they skip layoutItems and demo truncation.
			if (name.startsWith("tes")) {
				byte[] data = tools.decodeDefault(name + ".png");
				this.items = tools.splitText(data);
				this.items = tools.trimNewlinesAll(this.items);
				detectTest(true);
				advanceTest(true);
				resetTypeCache();
				return;
			}
			clearTest();
			boolean truncate = true;
			// Page "51" shows a host-generated list, flagged empty when the host has no generated
			// items; like interface lists it is never truncated.
			if (name.equals("51")) {
				this.items = tools.toByteArrays(host.getGeneratedList());
				if (host.generatedItems == null || host.generatedItems.length <= 0) {
					emptyList = true;
				}
				generatedList = true;
				truncate = false;
			} else if (host.interfaceMode != 0) {
				this.items = tools.toByteArrays(host.getInterfaceList(host.interfaceMode));
				title = host.interfaceTitle;
				truncate = false;
			} else {
				byte[] data = tools.decodeDefault(name + ".png");
				this.items = tools.splitText(data);
			}
			// Pages "45", "46" and "47" are also exempt from demo truncation.
			if (name.length() == 2 && name.charAt(0) == '4'
					&& (name.charAt(1) == '5' || name.charAt(1) == '6' || name.charAt(1) == '7')) {
				truncate = false;
			}
			// First demo pass: leading '<' rows and the next three rows, or half the rows if
			// fewer, stay intact. Every later non-'<' row keeps min(18, length / 2) bytes followed
			// by a suffix, so a 100-byte row keeps 18 bytes.
			if (host.demoMode && truncate) {
				int headerRows = 0;
				int keepRows = 3;
				if (this.items.length >> 1 < 3) {
					keepRows = this.items.length >> 1;
				}
				for (int row = 0; row < this.items.length && this.items[row][0] == tools.charToByte('<'); row++) {
					headerRows++;
				}
				byte[] suffix = tools.toBytes("...\r \r" + Tools.bytesToText(host.texts[8][0]));
				if (this.items.length > keepRows + headerRows) {
					for (int row = keepRows + headerRows; row < this.items.length; row++) {
						if (this.items[row][0] != tools.charToByte('<')) {
							this.items[row] = ArrayUtil.copyPrefix(this.items[row],
									Math.min(18, this.items[row].length >> 1) + suffix.length);
							System.arraycopy(suffix, 0, this.items[row], this.items[row].length - suffix.length,
									suffix.length);
						}
					}
				}
			}
			// Second demo pass: the budget is the smaller of host.previewLimit and an eighth of
			// all bytes. Block bodies (length - 7) are summed until one would reach it; that block
			// is cut to at least 18 bytes plus a suffix unless it is an image, and every row after
			// the cut is dropped.
			if (host.demoMode && truncate) {
				short limit = host.previewLimit;
				int total = 0;
				for (int row = 0; row < this.items.length; row++) {
					if (this.items[row] != null) {
						total += this.items[row].length;
					}
				}
				int budget = Math.min(limit, total >> 3);
				boolean cut = false;
				int used = 0;
				int dropped = 0;
				byte openCode = tools.charToByte('<');
				byte nestedCode = tools.charToByte('<');
				byte[] suffix = tools.toBytes("... \r \r" + Tools.bytesToText(host.texts[8][1]));
				for (int row = 0; row < this.items.length; row++) {
					if (cut) {
						this.items[row] = null;
						dropped++;
					} else if (this.items[row][0] == openCode && this.items[row][1] != nestedCode) {
						if (used + this.items[row].length - 7 >= budget) {
							if (this.items[row][0] != tools.charToByte('<') || this.items[row][1] != tools.charToByte('i')) {
								this.items[row] = ArrayUtil.copyPrefix(this.items[row],
										Math.max(18, -used + 7 + budget) + suffix.length);
								System.arraycopy(suffix, 0, this.items[row], this.items[row].length - suffix.length,
										suffix.length);
								cut = true;
							}
						} else {
							used += this.items[row].length - 7;
						}
					}
				}
				// Compacts the array so no null rows remain after the cut.
				if (dropped > 0) {
					byte[][] kept = new byte[this.items.length - dropped][];
					int gap = 0;
					for (int row = 0; row < this.items.length; row++) {
						if (this.items[row] == null) {
							gap++;
						} else {
							kept[row - gap] = this.items[row];
							this.items[row] = null;
						}
					}
					this.items = kept;
				}
			}
		}
		host.stepProgress();
		layoutItems();
		host.stepProgress();
		resetTypeCache();
		itemCount = (short) this.items.length;
	}

	private void reloadAll() {
		loadPage(true);
	}

	private static int maxImageHeight(Image image, int current) {
		if (image == null) {
			return current;
		}
		return Math.max(current, image.getHeight());
	}

	private static int maxImageWidth(Image image, int current) {
		if (image == null) {
			return current;
		}
		return Math.max(current, image.getWidth());
	}

	/**
	 * Draws one frame and also advances every animation, so it changes state as well as drawing.
	 * It first corrects the selection and window, then draws background, scrollbar, title, header
	 * and soft keys. It then draws either the open document text or the visible list rows. topY is
	 * temporarily shifted and restored from savedTop before each return.
	 */
	public final void paint(Graphics graphics) {
		if (testMode) {
			paintTest(graphics);
			return;
		}
		int arrowLeft = -20;
		int arrowRight = -20;
		int arrowY = -20;
		int overscroll = 0;
		int halfBounce = bounceOffset >> 1;
		short width = this.host.width;
		short height = this.host.height;
		int contentHeight = height - topY - bottomHeight - tailHeight - pad * 2;
		savedTop = topY;
		hitX = 0;
		hitY = 0;
		// Lines further than two row pitches from the selected row never get the hit marker.
		hitDistance = (rowGap + this.rowHeight) * 2;
		// When row 0 is a header followed by a continuation row, the selection moves off row 0. On
		// the first frame an image block is passed through too, stopping before visibleItems - 2 -
		// lookAhead.
		if (this.selected == 0 && items.length > 1 && items != null && items[0].length > 0 && items[0][0] == codeBack
				&& items[1] != null && items[1].length >= 2 && items[1][0] == codeBack
				&& items[1][1] == this.codeForward) {
			this.selected++;
			if (firstRun) {
				int start;
				for (start = this.selected; start > 0 && items[start] != null && items[start].length >= 2
						&& items[start][0] == codeBack && items[start][1] == this.codeForward; start--) {
				}
				if (items[start][1] == codeImage) {
					int limit;
					if ((limit = this.visibleItems - 2 - lookAhead) > items.length) {
						limit = items.length;
					}
					while (items[this.selected] != null && items[this.selected].length >= 2
							&& items[this.selected][0] == codeBack && items[this.selected][1] == this.codeForward
							&& this.selected < limit) {
						this.selected++;
					}
				}
			}
		}
		firstRun = false;
		// A selection on the last row of a block stretch is pulled back one, so the final
		// continuation row is never the selection target.
		if (items != null && this.selected == items.length - 1 && items[items.length - 1] != null
				&& items[items.length - 1].length >= 2 && items[items.length - 1][0] == codeBack
				&& items[items.length - 1][1] == this.codeForward
				&& (items[items.length - 2] != null && items[items.length - 2].length >= 2
						&& items[items.length - 2][0] == codeBack && items[items.length - 2][1] == this.codeForward)) {
			this.selected--;
		}
		// Keeps the selection strictly below windowStart and at most one row per frame from the
		// bottom edge.
		while (this.selected <= windowStart && windowStart > 0) {
			windowStart--;
		}
		if (this.selected >= windowStart + this.visibleItems - 1 && windowStart < items.length - this.visibleItems) {
			windowStart++;
		}
		this.host.drawBackground(0, graphics, true);
		graphics.setClip(0, 0, width, height);
		if (inSubpage) {
			if (GameCanvas.supportsAlpha()) {
				GameCanvas.fillAlphaRect(graphics, 0,
						topY + tailHeight + halfBounce + pad - (this.host.sizeClass == 2 ? 2 : 0)
								- (this.host.sizeClass == 3 ? 4 : 0),
						width,
						height - (topY + tailHeight + halfBounce) - bottomHeight - pad * 2 - (bounceOffset >> 1)
								+ (bounceOffset > 0 ? font.spacing : 0) + (this.host.sizeClass == 2 ? 4 : 0)
								+ (this.host.sizeClass == 3 ? 5 : 0) + pad,
						0, 128);
			}
		} else {
			if (GameCanvas.supportsAlpha()) {
				int areaY = topY + tailHeight + halfBounce + pad - (pad >> 1) - (this.host.sizeClass == 2 ? 1 : 0)
						- (this.host.sizeClass == 3 ? 2 : 0);
				int areaHeight = height - (topY + tailHeight + halfBounce) - bottomHeight - pad * 2
						- (bounceOffset >> 1) + (this.host.sizeClass == 2 ? 1 : 0) + (this.host.sizeClass == 3 ? 1 : 0)
						+ 1 + (pad >> 1) + pad;
				this.host.setContentArea(0, areaY, width, areaHeight);
				if (this.host.dimContent) {
					GameCanvas.fillAlphaRect(graphics, 0, areaY, width, areaHeight, 0, 128);
				}
			}
		}
		graphics.setClip(0, 0, width, height);
		// Scrollbar and bounce use list metrics, or text metrics while a document is open, where
		// rows are font lines without gaps or slack.
		short slack = listSlack;
		short pageRows = this.visibleItems;
		int total = items.length;
		int offset = this.scrollPixels;
		int lineHeight = this.rowHeight;
		short gap = rowGap;
		if (inSubpage) {
			slack = textSlack;
			pageRows = textVisibleRows;
			total = textLines.length;
			offset = textScroll;
			lineHeight = font.lineHeight();
			gap = 0;
		}
		short scrollbarWidth = this.host.getScrollbarWidth();
		if (total > pageRows) {
			int position = offset;
			int range;
			if ((range = total * (lineHeight + gap) + (inSubpage ? 0 : slack) - contentHeight) != 0) {
				int count = inSubpage ? textLines.length : items.length;
				int thumb;
				// Thumb length is half the screen divided by one eighth of the row count, clamped
				// to 5 up to a quarter screen. With height 320 and 80 rows it is 160 / 10 = 16; a
				// skinned scrollbar uses skin[23]'s height instead.
				if ((thumb = (height >> 1)
						* GameCanvas.reciprocals[Math.min(GameCanvas.reciprocals.length - 1, Math.max(count >> 3, 1))]
						>> 16) < 5) {
					thumb = 5;
				}
				if (thumb > height >> 2) {
					thumb = height >> 2;
				}
				if (!this.host.simpleScrollbar) {
					thumb = this.host.skin[23].getHeight();
				}
				int track = height - bottomHeight - topY - thumb - tailHeight;
				int arrows;
				if (!this.host.simpleScrollbar) {
					arrows = this.host.skin[21].getHeight() + this.host.skin[22].getHeight() + 6;
				} else {
					arrows = 0;
				}
				int trackLength = track - arrows;
				// The thumb moves in proportion to scroll over the scrollable range: position 100,
				// track 200 and range 400 give 50.
				short thumbPos = (short) (position * trackLength / range);
				boolean overflow = total > pageRows;
				short barX = (short) (width - this.host.getScrollbarWidth());
				int barTop = topY + tailHeight;
				int arrowOffset;
				if (!this.host.simpleScrollbar) {
					arrowOffset = this.host.skin[21].getHeight() + 3;
				} else {
					arrowOffset = 0;
				}
				this.host.drawScrollbar(overflow, barX, (short) (barTop + arrowOffset), (short) (trackLength + thumb),
						thumbPos, graphics, thumb);
				// Zeroing scrollbarWidth marks that the scrollbar was drawn, which selects the
				// decay branch of the bounce code below.
				scrollbarWidth = 0;
			} else {
				this.scrollPixels = 0;
				windowStart = 0;
			}
		} else {
			this.scrollPixels = 0;
			windowStart = 0;
		}
		// bounce back when the list is shorter than the view
		if (scrollbarWidth != 0 || bounceOffset != 0) {
			// With a scrollbar the overshoot decays toward 0: take away half, then a quarter of
			// what remains, then one pixel, so 20 becomes 10, then 8, then 7.
			if (scrollbarWidth == 0) {
				bounceOffset += Math.abs(bounceOffset >> 1) * (bounceOffset < 0 ? 1 : -1);
				bounceOffset += Math.abs(bounceOffset >> 2) * (bounceOffset < 0 ? 1 : -1);
				if (bounceOffset != 0) {
					bounceOffset += (bounceOffset < 0 ? 1 : -1);
				}
			} else {
				// Without a scrollbar the content is shorter than the view. bounceOffset moves
				// toward -excess, limited to half the view height, and overscroll pushes content
				// down by half the shortfall beyond that limit.
				int excess;
				if ((excess = total * (lineHeight + gap) - contentHeight) < -Math.abs(contentHeight >> 1)) {
					overscroll = Math.abs(-Math.abs(contentHeight >> 1) - excess) >> 1;
					excess = -Math.abs(contentHeight >> 1);
				}
				bounceOffset += Math.abs(bounceOffset + excess >> 1) * (bounceOffset + excess < 0 ? 1 : -1);
				bounceOffset += Math.abs(bounceOffset + excess >> 2) * (bounceOffset + excess < 0 ? 1 : -1);
				if (bounceOffset < -excess) {
					bounceOffset += (bounceOffset + excess < 0 ? 1 : -1);
				}
			}
		}
		graphics.setColor(16777215);
		graphics.setClip(0, 0, width, height);
		if (this.host.depth > 0) {
			int count = items.length;
			int position = this.selected + 1;
			for (int row = 0; row < items.length; row++) {
				if (items[row] != null && items[row][0] == codeBack) {
					count--;
					if (row < this.selected) {
						position--;
					}
				}
			}
			// Position and total count only non-'<' rows, and the counter is shown only while a
			// document text is open.
			String counter = " " + position + "/" + count;
			if (isFolder || !inSubpage) {
				counter = "";
			}
			if (this.title == null) {
				this.title = "";
			}
			String caption = this.title;
			if (inSubpage) {
				String fitted = this.host.fitTitle(this.title, true, 0);
				caption = fitted + " ";
			}
			int textX;
			// The title is centred by highlightFont width, while the frame behind it is sized by
			// the regular font plus padding.
			int frameX = textX = (width >> 1) - (highlightFont.stringWidth(caption + counter) >> 1);
			int centerY = tailHeight + (this.host.skin[14].getHeight() >> 1);
			this.host.drawFrame(graphics, 1, frameX - pad - this.host.framePadding,
					font.stringWidth(caption + counter + (counter != null && counter.length() > 0 ? " " : ""))
							+ pad * 2 + this.host.framePadding * 2,
					centerY, 0, this.host.layout, this.host.skin, 0, 0, width, height);
			graphics.setClip(0, 0, width, height);
			BitmapFont titleFont = font;
			titleFont.drawString(graphics, caption + counter, textX, centerY - (font.lineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			if (counter != "") {
				arrowLeft = textX + titleFont.stringWidth(caption + " ");
				arrowRight = textX + titleFont.stringWidth(caption + counter) - titleFont.spacing;
				arrowY = centerY;
			}
			// The arrows beside the counter move outward by blinkTick, which cycles from 0 to pad.
			// Their half-size is lineHeight/2 - lineHeight/4, for example 3 pixels at a 12-pixel
			// line.
			if (arrowLeft > 0 && arrowRight > 0 && arrowY > 0 && inSubpage) {
				int size = (font.lineHeight() >> 1) - (font.lineHeight() >> 2);
				blinkTick++;
				if (blinkTick > pad) {
					blinkTick = 0;
				}
				int leftX = arrowLeft - blinkTick;
				int rightX = arrowRight + blinkTick;
				leftX--;
				rightX++;
				graphics.setClip(0, 0, width, height);
				graphics.setColor(16122935);
				graphics.fillTriangle(leftX, arrowY - size, leftX, arrowY + size, leftX - size, arrowY);
				graphics.fillTriangle(rightX, arrowY - size, rightX, arrowY + size, rightX + size, arrowY);
			}
		}
		if (tailHeight > 0) {
			this.host.drawHeader(graphics, -(tailHeight - this.headerAdjust));
		}
		graphics.setClip(0, 0, width, height);
		// At the root, the selected entry's id also picks a skin image drawn near the bottom, when
		// that slot exists.
		if (this.host.depth <= 0) {
			short id = itemIds[this.selected];
			if (id < this.host.skin.length && this.host.skin[id] != null) {
				this.host.drawIcon(graphics, this.host.skin[id], 0, height, 7, true);
			}
		}
		// A row inside a block that is not an 's' or 't' block, or whose style is '0' or '1',
		// disables the left soft key; the left label also switches to texts[1][5].
		boolean selectable = this.host.canSelect();
		if (items[this.selected] != null && items[this.selected][0] == codeBack) {
			int start;
			for (start = this.selected; items[start].length == 2; start--) {
			}
			if (items[start][1] != this.codeSize && items[start][1] != codeText || items[start][2] == codeZero
					|| items[start][2] == this.codeOne) {
				selectable = false;
			}
		}
		byte[] leftLabel = this.host.label(this.host.texts[1][6]);
		byte[] rightLabel = this.host.label(this.host.texts[1][1]);
		if (this.host.depth <= 0) {
			rightLabel = this.host.label(this.host.texts[1][4]);
		}
		if (inSubpage) {
			leftLabel = this.host.label(this.host.texts[1][3]);
		} else if (items[this.selected] != null && items[this.selected][0] == codeBack) {
			int start;
			for (start = this.selected; items[start].length == 2; start--) {
			}
			if (items[start][1] != this.codeSize && items[start][1] != codeText || items[start][2] == codeZero
					|| items[start][2] == this.codeOne) {
				leftLabel = this.host.label(this.host.texts[1][5]);
				this.host.leftKeyMode = 2;
			}
		}
		byte[] softLabel = this.host.softLabel(leftLabel);
		// A single-row page whose row begins with texts[3][0] gets no left soft key.
		if (selectable && items.length == 1 && Tools.prefixEquals(this.host.texts[3][0], items[0], this.host.texts[3][0].length)) {
			softLabel = null;
		}
		this.host.drawSoftKeys(graphics, selectable ? softLabel : null, rightLabel);
		// From here topY includes the header strip, half the bounce and later the overscroll; both
		// return paths reset it to savedTop.
		topY += tailHeight;
		// Header hidden: the strip halves each frame and then shrinks by one pixel. Header shown:
		// it grows half the remaining gap plus one pixel until it reaches tailHeightTarget.
		if (!this.host.showHeader) {
			if (tailHeight > 0 && this.host.depth > 0) {
				if (tailHeight > 2) {
					tailHeight -= tailHeight >> 1;
				} else {
					tailHeight--;
				}
			}
		} else {
			if (tailHeight < tailHeightTarget) {
				tailHeight += tailHeightTarget - tailHeight >> 1;
			}
			if (tailHeight < tailHeightTarget) {
				tailHeight++;
			}
		}
		if (tailHeight < 0) {
			tailHeight = 0;
		}
		topY += halfBounce;
		// Velocity first moves one step toward 0 and is then added to textScroll, clamped to 0 to
		// textScrollMax. One moveDown press (velocity 3) scrolls 2 pixels and then 1.
		if (inSubpage) {
			if (textVelocity > 0) {
				textVelocity--;
			}
			if (textVelocity > 0) {
				textScroll += textVelocity;
				if (textScroll > textScrollMax) {
					textVelocity = 0;
					textScroll = textScrollMax;
				}
			} else {
				if (textVelocity < 0) {
					textVelocity++;
				}
				if (textVelocity < 0) {
					textScroll += textVelocity;
					if (textScroll < 0) {
						textVelocity = 0;
						textScroll = 0;
					}
				}
			}
			graphics.setClip(0,
					topY + pad + 1 - (this.host.sizeClass == 2 ? 2 : 0) - (this.host.sizeClass == 3 ? 3 : 0), width,
					height - topY - bottomHeight - pad * 2 - (bounceOffset >> 1)
							+ (bounceOffset > 0 ? font.spacing : 0) - 1 + (this.host.sizeClass == 2 ? 3 : 0)
							+ (this.host.sizeClass == 1 ? 1 : 0) + (this.host.sizeClass == 3 ? 4 : 0));
			// An open row that starts with '<' is shown only if it is a centred image header;
			// other text is drawn as a wrapped block in the chosen style and alignment.
			if (textLines[0] != null && textLines[0][0] == codeBack) {
				if (textLines[0].length > 6 && textLines[0][0] == codeBack && textLines[0][6] == this.codeForward
						&& textLines[0][1] == codeImage) {
					int number = (textLines[0][4] - 16) * 10 + (textLines[0][5] - 16);
					graphics.setClip(leftMargin + pad, topY + pad,
							width - leftMargin - rightMargin - pad * 2 + halfBounce,
							height - topY - bottomHeight - pad * 2 - bounceOffset);
					drawImageBlock(graphics, Tools.byteToChar(textLines[0][3]), number,
							topY + pad - textScroll + overscroll, 0);
				}
			} else {
				drawTextBlock(graphics, textStyle, textAlign, textLines, topY + pad - textScroll + overscroll, 0, -1);
			}
			topY = savedTop;
			return;
		}
		if (!this.host.instantScroll) {
			short delta;
			// Eases scrollPixels toward the window: gaps over half the screen jump to a quarter
			// screen, gaps over (lookAhead + 1) row pitches halve, gaps over 4 pixels shrink by a
			// quarter, and smaller ones move one pixel. Starting 60 pixels away with a 20-pixel
			// pitch goes 30, 15, 12, 9 and so on down to 0.
			int mode = Math.abs(delta = (short) (this.scrollPixels - windowStart * (this.rowHeight + rowGap)));
			if (mode > height >> 1) {
				mode = 4;
			} else if (mode > (this.rowHeight + rowGap) * (lookAhead + 1)) {
				mode = 1;
			} else if (mode > 4) {
				mode = 2;
			} else if (mode > 0) {
				mode = 3;
			}
			if (mode == 5) {
				this.scrollPixels -= Math.abs(delta) * (delta < 0 ? -1 : 1);
			}
			if (mode == 4) {
				this.scrollPixels -= (Math.abs(delta) - (height >> 2)) * (delta < 0 ? -1 : 1);
			}
			if (mode == 1) {
				this.scrollPixels -= (Math.abs(delta) >> 1) * (delta < 0 ? -1 : 1);
			}
			if (mode == 2) {
				this.scrollPixels -= (Math.abs(delta) >> 2) * (delta < 0 ? -1 : 1);
			}
			if (mode == 3) {
				this.scrollPixels -= (delta < 0 ? -1 : 1);
			}
		}
		if (this.scrollPixels == 1) {
			this.scrollPixels = 0;
		}
		// Starts one row above the first visible row and keeps stepping back over continuation
		// rows, so a block whose header has scrolled off is still drawn from its header.
		int first = this.scrollPixels * GameCanvas.reciprocals[this.rowHeight + rowGap] >> 16;
		while (--first > 0 && items[first] != null && items[first].length >= 2 && items[first][0] == codeBack
				&& items[first][1] == this.codeForward) {
		}
		if (first < 0) {
			first = 0;
		}
		topY += overscroll;
		for (int row = first; row < itemCount; row++) {
			byte[] line = items[row];
			// option rows "3x" show the matching setting text
			if (this.host.interfaceMode <= 0 && line != null && line.length == 2 && line[0] == codeThree) {
				if (line[1] == this.codeOne) {
					if (this.host.imagesEnabled) {
						line = this.host.texts[7][1];
					} else {
						line = this.host.texts[7][0];
					}
				}
				if (line[1] == codeFive) {
					if (this.host.altTextMode) {
						line = this.host.texts[14][1];
					} else {
						line = this.host.texts[14][0];
					}
				}
				if (line[1] == codeSix) {
					if (this.host.extraEnabled) {
						line = this.host.texts[13][1];
					} else {
						line = this.host.texts[13][0];
					}
				}
				if (line[1] == codeTwo) {
					line = this.host.texts[4][0];
				}
				if (line[1] == codeThree) {
					line = this.host.texts[4][1];
				}
				if (line[1] == this.codeFour) {
					line = this.host.texts[4][2];
				}
			}
			// Block headers draw their whole block, and only while its rows plus its centring
			// offset reach below scrollPixels; continuation rows draw nothing themselves.
			if (line[0] == codeBack) {
				if (line.length > 6 && line[0] == codeBack && line[6] == this.codeForward) {
					int number = (line[4] - 16) * 10 + (line[5] - 16);
					short blockOffset = 0;
					int blockHeight = 0;
					if (line[1] == codeText) {
						blockOffset = frameOffsets[number];
						blockHeight = frameSpans[number] * (this.rowHeight + rowGap);
					} else if (line[1] == this.codeSize) {
						blockOffset = lineOffsets[number];
						blockHeight = this.lineSpans[number] * (this.rowHeight + rowGap);
					} else if (line[1] == codeImage) {
						blockOffset = imageRowOffsets[number];
						blockHeight = imageRowHeights[number] * (this.rowHeight + rowGap);
					}
					if (row * (this.rowHeight + rowGap) + blockHeight + blockOffset >= this.scrollPixels) {
						if (line[1] == this.codeSize) {
							graphics.setClip(leftMargin,
									topY + pad * 2 - (this.host.sizeClass == 2 ? 2 : 0)
											- (this.host.sizeClass == 3 ? 3 : 0),
									width - leftMargin - 5,
									height - topY - bottomHeight - pad * 3 - (bounceOffset >> 1)
											+ (this.host.sizeClass == 2 ? 2 : 0) + (this.host.sizeClass == 3 ? 3 : 0));
							drawTextBlock(graphics, Tools.byteToChar(line[2]), Tools.byteToChar(line[3]), cachedLines[number],
									topY + row * (this.rowHeight + rowGap) + rowGap - this.scrollPixels, blockOffset,
									row);
						} else if (line[1] == codeImage) {
							graphics.setClip(leftMargin + pad + indentPad,
									topY + pad * 2 - (this.host.sizeClass == 2 ? 2 : 0)
											- (this.host.sizeClass == 3 ? 3 : 0),
									width - leftMargin - rightMargin - pad * 2,
									height - topY - bottomHeight - pad * 3 - (bounceOffset >> 1)
											+ (this.host.sizeClass == 2 ? 2 : 0) + (this.host.sizeClass == 3 ? 3 : 0));
							drawImageBlock(graphics, Tools.byteToChar(line[3]), number,
									topY + row * (this.rowHeight + rowGap) + rowGap - this.scrollPixels, blockOffset);
						}
					}
				}
				// Drawing stops at the first row that starts below the bottom bar.
				if (topY + row * (this.rowHeight + rowGap) + rowGap - this.scrollPixels > height - bottomHeight) {
					break;
				}
			} else if ((row + 1) * (this.rowHeight + rowGap) >= this.scrollPixels) {
				// marquee for the selected row: automatic when idle, manual while dragging
				if (this.selected == row) {
					// When idle the marquee waits 5 frames, then speeds up by one per frame to
					// marqueeMaxSpeed. At the end of the text it waits 15 frames and reverses,
					// with marqueeDir growing to -10 so the return is faster; it then rests at 0.
					if (this.host.dragState == 0) {
						if (holdTicks < 5) {
							holdTicks++;
						} else {
							marqueeSpeed++;
							if (marqueeSpeed > 0 && marqueeSpeed > marqueeMaxSpeed) {
								marqueeSpeed = marqueeMaxSpeed;
							}
							if (marqueeSpeed < 0 && marqueeSpeed < -marqueeMaxSpeed) {
								marqueeSpeed = (short) -marqueeMaxSpeed;
							}
							marqueeOffset += marqueeSpeed * marqueeDir;
							if (marqueeDir < 0 && marqueeDir > -10) {
								marqueeDir--;
							}
							if (marqueeOffset > font.bytesWidth(line) - marqueeWidth) {
								marqueeOffset = (short) (font.bytesWidth(line) - marqueeWidth);
								marqueeSpeed = 0;
								if (marqueePause < 15) {
									marqueePause++;
								} else {
									marqueeDir = -1;
								}
							}
							if (marqueeOffset < 0) {
								marqueeOffset = 0;
							}
						}
					} else if (marqueeSpeed != 0) {
						// While dragging, the speed set by the drag moves the offset and loses 2
						// per frame until it reaches 0. The offset is clamped to the text width
						// minus the column width.
						holdTicks = 5;
						marqueeOffset += marqueeSpeed;
						if (this.host.dragState != 0) {
							if (marqueeSpeed < 0) {
								marqueeSpeed += 2;
								if (marqueeSpeed > 0) {
									marqueeSpeed = 0;
								}
							} else {
								marqueeSpeed -= 2;
								if (marqueeSpeed < 0) {
									marqueeSpeed = 0;
								}
							}
						}
						if (marqueeOffset > font.bytesWidth(line) - marqueeWidth) {
							marqueeOffset = (short) (font.bytesWidth(line) - marqueeWidth);
							marqueeSpeed = 0;
						}
						if (marqueeOffset < 0) {
							marqueeOffset = 0;
							marqueeSpeed = 0;
						}
						if (marqueeOffset < 0) {
							marqueeOffset = 0;
						}
					}
				}
				// Text is vertically centred in its row: row top plus half the row height minus
				// half a font line.
				int textY = topY + row * (this.rowHeight + rowGap) + rowGap + (this.rowHeight >> 1)
						- (font.lineHeight() >> 1) - this.scrollPixels;
				int offsetX = this.host.depth <= 0 ? centerOffset : 0;
				drawItemIcon(graphics, row);
				graphics.setClip(offsetX + leftMargin + pad * 2 + itemIcon.getWidth() + iconGap, topY + pad,
						width - leftMargin - rightMargin - pad * 3 - itemIcon.getWidth() - iconGap,
						height - topY - bottomHeight - pad * 2 - (bounceOffset >> 1) - 1);
				int skipped = 0;
				short start = 0;
				// Finds the first character to draw for the selected row. Whole chunks are skipped
				// while a further marqueeChunkWidth fits before the offset, single characters are
				// skipped until the offset is reached, and then it steps back two characters.
				// skipped holds the pixel width left out, so the draw position subtracts only
				// marqueeOffset - skipped.
				if (this.selected == row) {
					int skippedWidth = 0;
					int pos;
					int chunk;
					for (pos = 0; pos + marqueeChunkWidth < marqueeOffset; pos += chunk) {
						chunk = tools.measureRange(line, start, marqueeChunk + start);
						start += marqueeChunk;
						skippedWidth += chunk;
					}
					for (; pos < (this.selected == row ? marqueeOffset : 0); pos += tools
							.charWidth(line[start])) {
						skippedWidth += tools.charWidth(line[start]);
						start++;
					}
					for (int back = 0; back < 2 && start > 0; back++) {
						start--;
						skippedWidth -= tools.charWidth(line[start]);
					}
					skipped = skippedWidth;
				}
				int visible = Math.min(marqueeChars, line.length - start);
				int centerShift = 0;
				// At the root, a label narrower than the indented column is centred in the room it
				// leaves.
				if (offsetX > 0) {
					int free;
					if ((free = this.host.width - leftMargin - rightMargin - itemIcon.getWidth() - iconGap - pad * 4
							- offsetX - font.bytesWidth(line)) > 0) {
						centerShift = free >> 1;
					} else {
						centerShift = 0;
					}
				}
				// The selected row gets a highlight frame spanning the text column minus
				// centerOffset.
				if (this.selected == row) {
					int barX = offsetX + leftMargin + pad * 2 + itemIcon.getWidth();
					int barWidth = width - leftMargin - rightMargin - pad * 3 - itemIcon.getWidth()
							+ iconGap - centerOffset;
					int barY = textY + (font.lineHeight() >> 1);
					this.host.drawFrame(graphics, 51, barX, barWidth, barY + (font.spacing >> 1), 0, this.host.layout,
							this.host.skin, 0,
							topY + pad - (this.host.sizeClass == 2 ? 1 : 0) - (this.host.sizeClass == 3 ? 2 : 0), width,
							height - topY - bottomHeight - pad * 2 + (this.host.sizeClass == 2 ? 1 : 0)
									+ (this.host.sizeClass == 3 ? 2 : 0));
				}
				graphics.setClip(offsetX + leftMargin + pad * 2 + itemIcon.getWidth() + iconGap,
						topY + pad - (this.host.sizeClass == 2 ? 1 : 0),
						width - leftMargin - rightMargin - pad * 3 - itemIcon.getWidth() - iconGap,
						height - topY - bottomHeight - pad * 2 - (bounceOffset >> 1) - 1
								+ (this.host.sizeClass == 2 ? 1 : 0));
				// Only the selected row is drawn in highlightFont and from the marquee start;
				// other rows are ellipsized to the column width.
				BitmapFont lineFont = this.selected == row ? highlightFont : font;
				if (this.selected == row) {
					byte[] part = new byte[visible];
					System.arraycopy(line, start, part, 0, Math.min(visible, line.length - start));
					lineFont.drawBytes(graphics, part,
							offsetX + centerShift + leftMargin + pad * 2 + itemIcon.getWidth() + iconGap
									- (this.selected == row ? marqueeOffset - skipped : 0),
							textY + (lineFont.spacing >> 1) - (lineFont.spacing >> 2), Graphics.TOP | Graphics.LEFT);
				} else {
					lineFont.drawBytes(graphics,
							this.host.ellipsize(line, false, width - leftMargin - rightMargin - pad * 3
									- (itemIcon == null ? 0 : itemIcon.getWidth()) - iconGap, false),
							offsetX + centerShift + leftMargin + pad * 2 + itemIcon.getWidth() + iconGap
									- (this.selected == row ? marqueeOffset - skipped : 0),
							textY + (lineFont.spacing >> 1) - (lineFont.spacing >> 2), Graphics.TOP | Graphics.LEFT);
				}
				if (textY > this.host.height - bottomHeight) {
					break;
				}
			}
		}
		// The marker appears only for selectable blocks outside interface mode, and only after
		// drawTextBlock recorded a line end. It is kept clear of the right margin.
		if (this.host.skin[20] != null && this.host.interfaceMode <= 0 && (hitX != 0 || hitY != 0)
				&& getSelectedType() == 2) {
			int limit = width - (rightMargin + pad + this.host.layout[2][37]);
			if (hitX > limit) {
				hitX = limit;
			}
			tools.drawImage(graphics, this.host.skin[20], hitX, hitY, 0, true);
		}
		topY = savedTop;
	}

	/**
	 * Only align '5' draws, centring the image across the full screen width; other alignments draw
	 * nothing.
	 */
	private final void drawImageBlock(Graphics graphics, char align, int number, int y, int offset) {
		switch (align) {
			case '5':
				graphics.drawImage(numberImages[number],
						(host.width >> 1) - (numberImages[number].getWidth() >> 1), y + offset, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws wrapped lines starting at y + offset. row is the block's header row, or -1 for open
	 * document text, and decides whether the block contains the selection. Lines above the top of
	 * the list are skipped, and drawing returns once a line passes the bottom bar.
	 */
	private final void drawTextBlock(Graphics graphics, char style, char align, byte[][] lines, int y, int offset,
			int row) {
		// Without row gaps the text is lowered by half the font spacing.
		if (rowGap == 0) {
			int spacing = font.spacing;
			y += spacing >> 1;
		}
		boolean underline = false;
		boolean current = false;
		// Walks from the header through its continuation rows. If the selection is among them, the
		// block is current, and styles '2', '3' and '5' are underlined in the highlight colour.
		if (row >= 0 && row <= selected) {
			do {
				if (row == selected) {
					if (style == '2' || style == '3' || style == '5') {
						underline = true;
					}
					current = true;
					break;
				}
				row++;
			} while (row < items.length && items[row] != null && items[row].length >= 2 && items[row][0] == codeBack
					&& items[row][1] == codeForward);
		}
		BitmapFont lineFont = style == '2' || style == '3' ? highlightFont : font;
		// Styles '4' and '5' get a translucent box behind the lines, brighter when current. In
		// interface mode the first line gets its own box, and skip keeps the main box from
		// covering it.
		if (style == '5' || style == '4') {
			int skip = 0;
			int halfSpacing = lineFont.spacing >> 1;
			if (host.interfaceMode >= 1) {
				int lineHeight = lineFont.lineHeight();
				int spacing;
				if ((spacing = lineFont.spacing) <= 0) {
					spacing = 1;
				}
				int boxX = leftMargin + pad + indentPad;
				int boxWidth = host.width - (leftMargin + indentPad) - rightMargin;
				int boxHeight = lineHeight - (lineFont.spacing - halfSpacing);
				int extra = lineFont.spacing == 1 ? 1 : 0;
				GameCanvas.fillAlphaRect(graphics, boxX, y + offset + halfSpacing, boxWidth, boxHeight + extra, 6029347,
						120);
				skip = lineHeight + (spacing + (lineFont.spacing == 3 ? -1 : 0));
			}
			int boxX = leftMargin + pad + indentPad;
			int boxY = y + offset + skip;
			int boxWidth = host.width - (leftMargin + indentPad) - rightMargin;
			int boxHeight = lines.length * lineFont.lineHeight() - skip + lineFont.spacing;
			int color;
			if (current) {
				color = 10420541;
			} else {
				color = 6029347;
			}
			GameCanvas.fillAlphaRect(graphics, boxX, boxY, boxWidth, boxHeight, color, 120 + (current ? 45 : 0));
		}
		switch (align) {
			case '4':
				for (int index = 0; index < lines.length; index++) {
					int lineY = y + offset + index * lineFont.lineHeight() + (lineFont.spacing >> 1);
					if (lineY > topY + pad - lineFont.lineHeight()) {
						lineFont.drawBytes(graphics, lines[index], 1 + leftMargin + pad + indentPad, lineY, Graphics.TOP | Graphics.LEFT);
						if (style == '1') {
							graphics.setColor(16122935);
						} else {
							graphics.setColor(9633830);
							if (underline) {
								graphics.setColor(16597619);
							}
						}
						if (style == '1' || style == '3' || style == '5') {
							graphics.drawLine(leftMargin + pad + indentPad,
									lineY + lineFont.lineHeight() - 1 - (lineFont.spacing >> 1),
									leftMargin + pad + lineFont.bytesWidth(lines[index]) + indentPad,
									lineY + lineFont.lineHeight() - 1 - (lineFont.spacing >> 1));
						}
						// While the selection is in a block, each line that is not style '0' or
						// '1' competes for the hit marker. The line whose bottom lies closest to
						// the selected row's centre, within hitDistance, wins.
						int distance;
						if (items[selected][0] == codeBack && style != '0' && style != '1'
								&& Math.abs(distance = lineY + lineFont.lineHeight() - 1 - (lineFont.spacing >> 1)
										- (topY + selected * (rowHeight + rowGap) + rowGap + (rowHeight >> 1)
												- scrollPixels)) < hitDistance) {
							hitDistance = Math.abs(distance);
							hitX = leftMargin + pad + lineFont.bytesWidth(lines[index]) + indentPad;
							hitY = y + offset + index * lineFont.lineHeight() + lineFont.lineHeight() - 1;
						}
					}
					if (lineY > host.height - bottomHeight - pad) {
						return;
					}
				}
				return;
			case '5':
				for (int index = 0; index < lines.length; index++) {
					int lineY = y + offset + index * lineFont.lineHeight() + (lineFont.spacing >> 1);
					int lineX = 1 + leftMargin + (host.width - rightMargin - leftMargin >> 1)
							- (lineFont.bytesWidth(lines[index]) >> 1);
					if (lineY > topY + pad - lineFont.lineHeight()) {
						lineFont.drawBytes(graphics, lines[index], lineX, y + offset + index * lineFont.lineHeight(), Graphics.TOP | Graphics.LEFT);
						if (style == '1') {
							graphics.setColor(16122935);
						} else {
							graphics.setColor(9633830);
							if (underline) {
								graphics.setColor(16597619);
							}
						}
						if (style == '1' || style == '3' || underline || style == '5') {
							graphics.drawLine(lineX,
									y + offset + index * lineFont.lineHeight() + lineFont.lineHeight() - 1
											- (lineFont.spacing >> 1),
									lineX + lineFont.bytesWidth(lines[index]),
									y + offset + index * lineFont.lineHeight() + lineFont.lineHeight() - 1
											- (lineFont.spacing >> 1));
						}
						int distance;
						if (items[selected][0] == codeBack && style != '0' && style != '1'
								&& Math.abs(distance = lineY + lineFont.lineHeight() - 1 - (lineFont.spacing >> 1)
										- (topY + selected * (rowHeight + rowGap) + rowGap + (rowHeight >> 1)
												- scrollPixels)) < hitDistance) {
							hitDistance = Math.abs(distance);
							hitX = (host.width >> 1) + (lineFont.bytesWidth(lines[index]) >> 1);
							hitY = y + offset + index * lineFont.lineHeight() + lineFont.lineHeight() - 1;
						}
					}
					if (lineY > host.height - bottomHeight - pad) {
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Subtracts every continuation row at or before row. For rows [A, H, <>, B], row 3 becomes
	 * item 2; a negative result is clamped to 0.
	 */
	public final short toItemIndex(int row) {
		for (int pos = row; pos >= 0; pos--) {
			if (items[pos] != null && items[pos].length >= 2 && items[pos][0] == codeBack
					&& items[pos][1] == codeForward) {
				row--;
			}
		}
		if (row < 0) {
			row = 0;
		}
		return (short) row;
	}

	public final short getSelectedIndex() {
		return toItemIndex(selected);
	}

	/**
	 * Inverse of toItemIndex: counts non-continuation rows until index is used up. For [A, H, <>,
	 * B], item 2 stops after row 3 and returns 3.
	 */
	private short toRowIndex(int index) {
		int row;
		for (row = 0; row < items.length && index >= 0; row++) {
			if (items[row] == null || items[row].length < 2 || items[row][0] != codeBack
					|| items[row][1] != codeForward) {
				index--;
			}
		}
		row--;
		return (short) row;
	}

	/**
	 * Moves the selection one item down, or one row while passing through a block, and keeps
	 * lookAhead rows of margin below it. Document text open: the key adds 3 to the scroll
	 * velocity, capped at 15, instead.
	 */
	public final void moveDown() {
		if (handleTestKey(8)) {
			return;
		}
		if (inSubpage) {
			host.autoRepeat = false;
			textVelocity += 3;
			if (textVelocity > 15) {
				textVelocity = 15;
			}
			host.autoRepeat = false;
			return;
		}
		// scrollDir counts presses in one direction and restarts when the direction changes.
		if (scrollDir < 0) {
			scrollDir = 0;
		}
		scrollDir++;
		host.fullRefresh = false;
		// Outside block rows, or when the window can scroll no further, selected first walks to
		// the last continuation row before advancing. Inside block rows with room to scroll, the
		// window moves one row along with the selection.
		if ((selected + 1 >= items.length || items[selected + 1][0] != codeBack) && items[selected][0] != codeBack
				|| windowStart >= items.length - visibleItems - 1 || windowStart >= itemCount - visibleRows) {
			boolean checkNext;
			if (items[selected][0] == codeBack && selected < items.length - 1 && items[selected].length > 2
					&& selected + 1 < items.length && items[selected + 1] != null && items[selected + 1].length >= 2
					&& items[selected + 1][0] == codeBack && items[selected + 1][1] == codeForward) {
				checkNext = false;
			} else {
				checkNext = true;
			}
			while (true) {
				if (checkNext) {
					if (selected < items.length - 2 && items[selected + 1] != null && items[selected + 1].length >= 2
							&& items[selected + 1][0] == codeBack && items[selected + 1][1] == codeForward) {
						checkNext = false;
						continue;
					}
					break;
				}
				selected++;
				checkNext = true;
			}
		} else {
			windowStart++;
		}
		// Any selection change restarts the marquee from the left.
		if (selected < items.length - 1) {
			holdTicks = 0;
			marqueeOffset = 0;
			marqueeDir = 1;
			marqueePause = 0;
			marqueeSpeed = 0;
			selected++;
		}
		// Scrolls the window until the selection sits at least lookAhead + 2 rows above its
		// bottom, but never past itemCount - visibleRows.
		while (selected + 1 >= windowStart + visibleRows - 1 - lookAhead && windowStart < itemCount - visibleRows) {
			windowStart++;
		}
		// Landing on a non-selectable block row stops key auto-repeat, so holding the key pauses
		// there.
		if (items[selected].length > 0 && items[selected][0] == codeBack && host.interfaceMode <= 0
				&& getSelectedType() != 2) {
			host.autoRepeat = false;
		}
	}

	public final String back() {
		if (handleTestKey(-1)) {
			return testResult;
		}
		if (triggerInterfaceItem(false)) {
			return "";
		}
		if (host.interfaceMode >= 1) {
			loadPage(false);
			return "";
		}
		if (host.pendingReturn >= 1) {
			host.pendingReturn = 0;
			host.returnToInterface = true;
		}
		if (host.interfaceMode != 0 && host.interfaceMode != -1) {
			return GameCanvas.OPEN;
		}
		if (host.returnToInterface) {
			host.returnFlag = true;
			return GameCanvas.OPEN;
		}
		host.fullRefresh = true;
		if (inSubpage) {
			holdTicks = 0;
			marqueeOffset = 0;
			marqueeDir = 1;
			marqueePause = 0;
			marqueeSpeed = 0;
			inSubpage = false;
			textLines = null;
			scrollToSelection();
			return "";
		}
		host.depth--;
		return GameCanvas.OPEN;
	}

	/**
	 * Converts the selected row to an item index by removing continuation rows up to it, and lets
	 * the host act on that item; true means the host handled the key.
	 */
	private boolean triggerInterfaceItem(boolean confirm) {
		if (host.interfaceMode != 0 && host.interfaceMode != -1) {
			int skipped = 0;
			for (int row = 0; row < selected + 1 && row < items.length; row++) {
				if (items[row] != null && items[row].length >= 2 && items[row][0] == codeBack
						&& items[row][1] == codeForward) {
					skipped++;
				}
			}
			if (host.activateInterfaceItem(selected - skipped, confirm)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty list, a host that refuses selection or a handled interface item returns "".
	 * Otherwise an open document either follows its text as a link or closes, and a closed row
	 * opens. Folder rows toggle settings or navigate deeper.
	 */
	public final String select() {
		if (handleTestKey(5)) {
			return testResult;
		}
		if (!host.canSelect()) {
			return "";
		}
		if (emptyList) {
			return "";
		}
		if (triggerInterfaceItem(true)) {
			return "";
		}
		if (host.interfaceMode >= 1) {
			loadPage(false);
			return "";
		}
		if (host.pendingReturn >= 1) {
			host.pendingReturn = 0;
			host.returnToInterface = true;
		}
		host.fullRefresh = true;
		if (host.interfaceMode != 0 && host.interfaceMode != -1 && !generatedList) {
			return GameCanvas.OPEN;
		}
		if (host.returnToInterface) {
			host.returnFlag = true;
			return GameCanvas.OPEN;
		}
		if (!isFolder) {
			if (inSubpage) {
				// In an open document, a selected '<' row just closes it; otherwise the text
				// becomes a link query in interface mode 1.
				if (items != null && items.length > 1 && items[this.selected][0] == codeBack) {
					back();
				} else {
					// In restricted mode only the leading '<' rows plus three rows, or half the
					// rows if fewer, can be followed; later rows open the purchase screen.
					if (host.restricted) {
						int headerRows = 0;
						int freeRows = 3;
						if (items.length >> 1 < 3) {
							freeRows = items.length >> 1;
						}
						for (int row = 0; row < items.length && items[row][0] == codeBack; row++) {
							headerRows++;
						}
						if (this.selected >= freeRows + headerRows) {
							host.showPurchase();
							return "";
						}
					}
					if (!generatedList) {
						host.interfaceMode = 1;
						String text = "";
						// Trailing bytes with value -82 or -83 are dropped from the selected text
						// before it becomes the link query.
						while (selectedText[selectedText.length - 1] == -82
								|| selectedText[selectedText.length - 1] == -83) {
							selectedText = ArrayUtil.copyPrefix(selectedText, selectedText.length - 1);
						}
						if (textLines != null) {
							text = Tools.bytesToText(selectedText);
						}
						String query = Tools.normalize(text);
						host.openLink(query);
						return GameCanvas.OPEN;
					}
				}
			} else {
				// Type 1 rows cannot open. At path id 0 on the root page they show the purchase
				// screen; elsewhere the key acts like moveDown.
				if (getSelectedType() == 1) {
					if (host.depth == 0 && host.pathIds[0] == 0) {
						host.showPurchase();
					} else {
						moveDown();
					}
					return "";
				}
				// openText needs textAreaHeight to set textScrollMax, so it is computed first from
				// the same space as the list.
				textAreaHeight = host.height - topY - bottomHeight - pad * 2
						- (!host.showHeader && host.depth > 0 ? 0 : tailHeightTarget);
				inSubpage = true;
				openText();
			}
		}
		if (!isFolder) {
			return "";
		}
		if (host.restricted && host.depth <= 0 && itemIds[this.selected] == 0) {
			host.showPurchase();
			return "";
		}
		// Option rows toggle a host setting after confirmation and recompute centerOffset, because
		// their label text changes width.
		if (host.interfaceMode <= 0 && Tools.prefixEquals(items[this.selected], tools.toBytes("31"), 2)) {
			if (host.confirm(24, true)) {
				host.imagesEnabled = !host.imagesEnabled;
			}
			computeCenterOffset();
			return "";
		}
		if (host.interfaceMode <= 0 && Tools.prefixEquals(items[this.selected], tools.toBytes("35"), 2)) {
			if (host.confirm(34, true)) {
				host.altTextMode = !host.altTextMode;
			}
			computeCenterOffset();
			return "";
		}
		if (host.interfaceMode <= 0 && Tools.prefixEquals(items[this.selected], tools.toBytes("36"), 2)) {
			if (host.confirm(33, true)) {
				host.extraEnabled = !host.extraEnabled;
			}
			computeCenterOffset();
			return "";
		}
		if (host.interfaceMode <= 0 && Tools.prefixEquals(items[this.selected], tools.toBytes("32"), 2)
				&& !host.requestExtra()) {
			return "";
		}
		if (host.interfaceMode <= 0 && Tools.prefixEquals(items[this.selected], tools.toBytes("34"), 2)) {
			if (host.confirm(28, true)) {
				host.resetState(0);
				host.save();
			}
			return "";
		}
		// Inactive blocks behave like a down key here too, after walking back to their header.
		int start;
		for (start = this.selected; start > 0 && start < items.length && items[start] != null
				&& items[start].length >= 2 && items[start][0] == codeBack && items[start][1] == codeForward; start--) {
		}
		if (items[start].length > 2 && items[start][0] == codeBack
				&& (items[start][2] == codeOne || items[start][2] == codeZero || items[start][1] == this.codeImage)) {
			moveDown();
			return "";
		}
		enterSelected();
		// With inline navigation this reader reloads in place for the new depth, starting at row
		// 0, instead of returning OPEN.
		if (host.inlineNavigation && host.depth > 0) {
			host.savedSelection[host.depth - 1] = this.selected;
			isFolder = host.catalog[host.pathIds[host.depth]].length >= 3;
			loadPage(false);
			this.selected = 0;
			scrollToSelection();
			if (this.selected < 0) {
				this.selected = 0;
			}
			if (this.selected >= items.length) {
				this.selected = (short) (items.length - 1);
			}
			return "";
		}
		return GameCanvas.OPEN;
	}

	/**
	 * Goes one level deeper. The path title comes from the block header above any continuation
	 * rows, and the catalog index from the loadPage start plus the item's sibling position.
	 */
	private void enterSelected() {
		int continuation = 0;
		for (int row = this.selected; row > 0 && row < items.length && items[row] != null && items[row].length >= 2
				&& items[row][0] == codeBack && items[row][1] == codeForward; row--) {
			continuation++;
		}
		int skipped = 0;
		for (int row = 0; row <= this.selected; row++) {
			if (items[row] != null && items[row].length >= 2 && items[row][0] == codeBack
					&& items[row][1] == codeForward) {
				skipped++;
			}
		}
		host.depth++;
		host.pathTitles[host.depth] = Tools.bytesToText(items[this.selected - continuation]);
		host.pathIds[host.depth] += itemIds[this.selected - skipped];
	}

	/**
	 * Document open: steps to the previous non-'<' row and reopens its text; if only '<' rows lie
	 * behind, it searches forward instead, and gives up without reopening if every row is a '<'
	 * row. On a '<' row it pages up. Otherwise it scrolls the marquee back: 3 per press below
	 * marqueeFastLimit, then 1.
	 */
	public final void moveLeft() {
		if (handleTestKey(4)) {
			return;
		}
		if (inSubpage) {
			if (selected > 0) {
				while (true) {
					selected--;
					if (items[selected][0] != codeBack) {
						break;
					}
					if (selected == 0) {
						while (items[selected][0] == codeBack) {
							if (selected == items.length - 1) {
								return;
							}
							selected++;
						}
						break;
					}
				}
				openText();
				return;
			}
			return;
		}
		if (items[selected][0] == codeBack) {
			pageUp();
			return;
		}
		host.autoRepeat = false;
		if (Math.abs(marqueeSpeed) < marqueeFastLimit) {
			marqueeSpeed -= 3;
		} else {
			marqueeSpeed--;
		}
		marqueeDir = -1;
		marqueePause = 0;
	}

	/**
	 * Mirror of moveLeft: next non-'<' row in a document, page down on '<' rows, and forward
	 * marquee only when the row is wider than the column.
	 */
	public final void moveRight() {
		if (handleTestKey(6)) {
			return;
		}
		if (selected >= items.length) {
			selected = (short) (items.length - 1);
		}
		if (inSubpage) {
			if (selected + 1 < items.length) {
				while (true) {
					selected++;
					if (items[selected][0] != codeBack) {
						break;
					}
					if (selected == items.length - 1) {
						while (items[selected][0] == codeBack) {
							if (selected == 0) {
								return;
							}
							selected--;
						}
						break;
					}
				}
				openText();
				return;
			}
			return;
		}
		if (items[selected][0] == codeBack) {
			pageDown();
			return;
		}
		if (marqueeWidth < tools.measureWidth(items[selected]) && marqueeWidth < tools.measureWidth(items[selected])) {
			host.autoRepeat = false;
			if (Math.abs(marqueeSpeed) < marqueeFastLimit) {
				marqueeSpeed += 3;
			} else {
				marqueeSpeed++;
			}
			marqueeDir = 1;
			marqueePause = 0;
		}
	}

	/**
	 * Mirror of moveDown. It walks back over continuation rows and keeps the selection lookAhead +
	 * 2 rows below the window top; in an open document it adds -3 to the velocity, down to -15.
	 */
	public final void moveUp() {
		if (handleTestKey(2)) {
			return;
		}
		if (inSubpage) {
			host.autoRepeat = false;
			textVelocity -= 3;
			if (textVelocity < -15) {
				textVelocity = -15;
			}
			host.autoRepeat = false;
			return;
		}
		if (scrollDir > 0) {
			scrollDir = 0;
		}
		scrollDir--;
		host.fullRefresh = false;
		if ((selected - 1 <= 0 || items[selected - 1][0] != codeBack) && items[selected][0] != codeBack
				|| windowStart <= 1) {
			boolean checkPrevious;
			if (items[selected][0] == codeBack && selected > 0 && items[selected].length > 2 && selected - 1 >= 0
					&& items[selected - 1] != null && items[selected - 1].length >= 2
					&& items[selected - 1][0] == codeBack && items[selected - 1][1] == codeForward) {
				checkPrevious = false;
			} else {
				checkPrevious = true;
			}
			while (true) {
				if (checkPrevious) {
					if (selected > 1 && items[selected - 1] != null && items[selected - 1].length >= 2
							&& items[selected - 1][0] == codeBack && items[selected - 1][1] == codeForward) {
						checkPrevious = false;
						continue;
					}
					break;
				}
				selected--;
				checkPrevious = true;
			}
		} else {
			windowStart--;
		}
		if (selected > 0) {
			holdTicks = 0;
			marqueeOffset = 0;
			marqueeDir = 1;
			marqueePause = 0;
			marqueeSpeed = 0;
			selected--;
		}
		while (selected < windowStart + 1 + lookAhead - 1 + 2 && windowStart > 0) {
			windowStart--;
		}
		if (items[selected].length > 0 && items[selected][0] == codeBack && host.interfaceMode <= 0
				&& getSelectedType() != 2) {
			host.autoRepeat = false;
		}
	}

	/**
	 * Only for lists longer than the window: moves selection and window up by visibleItems - 1 and
	 * clamps both at 0.
	 */
	public final void pageUp() {
		if (handleTestKey(1)) {
			return;
		}
		if (!inSubpage && items.length > visibleItems) {
			holdTicks = 0;
			marqueeOffset = 0;
			marqueeDir = 1;
			marqueePause = 0;
			marqueeSpeed = 0;
			selected -= visibleItems - 1;
			if (selected < 0) {
				selected = 0;
			}
			windowStart -= visibleItems - 1;
			if (windowStart < 0) {
				windowStart = 0;
			}
			if (selected >= items.length) {
				selected = (short) (items.length - 1);
			}
			return;
		}
	}

	/**
	 * Moves selection and window down by visibleItems - 1. The window is limited to itemCount + 1
	 * - visibleRows and the selection to the last row.
	 */
	public final void pageDown() {
		if (handleTestKey(3)) {
			return;
		}
		if (!inSubpage && items.length > visibleItems) {
			holdTicks = 0;
			marqueeOffset = 0;
			marqueeDir = 1;
			marqueePause = 0;
			marqueeSpeed = 0;
			selected += visibleItems - 1;
			if (selected > items.length) {
				selected = (short) (items.length - 1);
			}
			windowStart += visibleItems - 1;
			if (windowStart > itemCount + 1 - visibleRows) {
				windowStart = (short) (itemCount + 1 - visibleRows);
			}
			if (selected >= items.length) {
				selected = (short) (items.length - 1);
			}
			return;
		}
	}

	/**
	 * Prepares textLines for the selected row and resets the scroll. An 's' block reuses its
	 * wrapped lines; an image block is wrapped as its header plus one "<>" pair per extra font
	 * line of image height; other rows are wrapped fresh. textScrollMax is the text height beyond
	 * textAreaHeight, at least 0.
	 */
	private final void openText() {
		textLines = null;
		// On document pages the open row is remembered at this depth when the host's remember mode
		// or platform 1 is set.
		if (host.depth > 0 && (host.rememberMode != 0 || host.platform == 1) && !isFolder
				&& host.depth + 1 < host.savedSelection.length) {
			host.savedSelection[host.depth] = this.selected;
		}
		BitmapFont textFont = font;
		textStyle = '0';
		textAlign = '4';
		textVelocity = 0;
		textScroll = 0;
		byte[] source;
		if ((source = items[this.selected]).length > 1 && source[0] == codeBack) {
			int start;
			for (start = this.selected; start >= 0 && items[start] != null && items[start].length >= 2
					&& items[start][0] == codeBack && items[start][1] == codeForward; start--) {
			}
			if (start >= 0 && items[start].length >= 6) {
				textStyle = Tools.byteToChar(items[start][2]);
				textAlign = Tools.byteToChar(items[start][3]);
				int number = (items[start][4] - 16) * 10 + (items[start][5] - 16);
				if (items[start][1] == codeSize) {
					textFont = items[start][2] != codeTwo && items[start][2] != codeThree ? font : highlightFont;
					if (number < cachedLines.length && cachedLines[number] != null) {
						textLines = cachedLines[number];
					} else {
						source = new byte[1];
						source[0] = 0;
					}
				} else if (items[start][1] == codeImage) {
					int imageHeight = numberImages[number].getHeight();
					int rows;
					// Whole font lines covering the image, rounded up: a 50-pixel image with
					// 12-pixel lines gives 4, then 5 because 48 < 50.
					for (rows = imageHeight / font.lineHeight(); rows * font.lineHeight() < imageHeight; rows++) {
					}
					source = items[start];
					for (int extra = 1; extra < rows; extra++) {
						source = ArrayUtil.grow(source, source.length + 2);
						source[source.length - 2] = codeBack;
						source[source.length - 1] = codeForward;
					}
				}
			} else {
				source = new byte[1];
				source[0] = 0;
			}
		}
		if (textLines == null) {
			selectedText = source;
			textLines = tools.wrapLines(source, textFont, host.width - leftMargin - rightMargin - pad * 2 - indentPad * 2,
					true, true, host.altTextMode);
		}
		textScrollMax = textLines.length * font.lineHeight() - textAreaHeight;
		if (textScrollMax < 0) {
			textScrollMax = 0;
		}
	}

	/**
	 * Wraps the question at index and lays out the test area around it, then loads the answer
	 * labels. After the last question it turns the chosen result row into an ordinary page
	 * instead, and detectTest then checks the new first row, which holds a block header.
	 */
	private void showQuestion(int index) {
		if (testFinished) {
			boolean withImage = resultImage != null && resultImage.length() >= 2;
			byte[] result = items[index];
			items = null;
			items = new byte[withImage ? 2 : 1][];
			// The result becomes a style '0', left-aligned text block; an optional image header
			// before it takes its number digits from resultImage after its first character.
			items[withImage ? 1 : 0] = Tools.concat(tools.toBytes("<s0400>"), result);
			if (withImage) {
				items[0] = tools.toBytes("<i05" + resultImage.substring(1, resultImage.length()) + ">");
			}
			layoutItems();
			resetTypeCache();
			itemCount = (short) items.length;
			detectTest(true);
			clearTest();
			return;
		}
		questionLines = null;
		byte[][] lines = tools.wrapLines(items[index], font, host.width - testLeft - testRight, true, false, true);
		questionLines = Tools.bytesArrayToStrings(lines);
		layoutTestTop(pad * 2);
		int free;
		// Leftover height is split evenly. testTopPad is added to testTop and, while answers show,
		// to testBottom, so 40 spare pixels move each edge in by 20 and the question fills the
		// area exactly.
		if ((free = host.height - testTop - testBottom - lines.length * font.lineHeight()) > 0) {
			layoutTestTop(pad * 2 + (free >> 1));
		}
		testScroller = null;
		testScroller = Tools.createScroller(0, 0,
				questionLines.length * font.lineHeight() - (host.height - testTop - testBottom), 0, -15, 15, 1);
		if (!testFinished) {
			// With stride 1 every question shares the answer row 2; otherwise the answers follow
			// their question row.
			int answerRow = questionStride == 1 ? 2 : index + 1;
			byte[][] answerLines = tools.splitText(items[answerRow]);
			answerLabels = Tools.bytesArrayToStrings(tools.trimNewlinesAll(answerLines));
		}
	}

	/**
	 * Drops all test buffers; paint falls back to list drawing once testMode is false.
	 */
	private final void clearTest() {
		arrowAnim = null;
		answerSlide = null;
		answerBounce = null;
		questionLines = null;
		answers = null;
		testResult = null;
		answerLabels = null;
		testScroller = null;
		scrollbarLayout = null;
		resultImage = null;
	}

	/**
	 * Takes over every key while testMode is set and returns true. Codes: 5 confirm, -1 back, 1
	 * and 3 page scroll, 2 and 8 line scroll, 4 and 6 answer change; only 4 and 6 may auto-repeat.
	 * Confirming after the last question falls through into the back case, which leaves the test
	 * without a prompt.
	 */
	private boolean handleTestKey(int key) {
		testResult = "";
		if (!testMode) {
			return false;
		}
		host.autoRepeat = false;
		if (key == 6 || key == 4) {
			host.autoRepeat = true;
		}
		host.fullRefresh = false;
		if (key != 2 && key != 8 && key != 1 && key != 3 && key != 6 && key != 4) {
			host.fullRefresh = true;
		}
		switch (key) {
			case 5:
				// Confirming on the last question marks the test as seen; in demo mode any confirm
				// shows the purchase screen instead of advancing.
				if (questionIndex == questionCount - 1) {
					host.testSeen = true;
					host.confirm(32, false);
				}
				if (host.demoMode && questionIndex >= 0) {
					host.showPurchase();
					return true;
				}
				if (questionIndex < questionCount) {
					advanceTest(false);
					if (!testMode) {
						return true;
					}
					answerBounce = ArrayUtil.createShortAnimation(0, host.skin[32].getHeight() >> 1);
					break;
				}
			case -1:
				if (key != -1 || host.confirm(36, true)) {
					host.depth--;
					testResult = GameCanvas.OPEN;
				}
				break;
			case 1:
				Tools.scroll(testScroller, -2);
				break;
			case 2:
				Tools.scroll(testScroller, -1);
				break;
			case 3:
				Tools.scroll(testScroller, 2);
				break;
			case 4:
				// Answer selection wraps around through tools.wrapIndex, and a small bounce marks
				// the new choice.
				selectedAnswer = (byte) tools.wrapIndex(answerLabels.length, selectedAnswer - 1);
				answerBounce = ArrayUtil.createShortAnimation(0, host.skin[32].getHeight() >> 3);
				break;
			case 6:
				selectedAnswer = (byte) tools.wrapIndex(answerLabels.length, selectedAnswer + 1);
				answerBounce = ArrayUtil.createShortAnimation(0, host.skin[32].getHeight() >> 3);
				break;
			case 8:
				Tools.scroll(testScroller, 1);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * testTop sits below the header, when shown, and skin[14], moved by topPad - 4. The bottom and
	 * the scrollbar layout are recomputed to match.
	 */
	private final void layoutTestTop(int topPad) {
		Image[] skin = host.skin;
		testTopPad = (short) topPad;
		testTop = (short) ((host.showHeader ? skin[13].getHeight() : 0) + host.skin[14].getHeight());
		testTop += testTopPad - 4;
		layoutTestBottom(!testFinished);
		scrollbarLayout = null;
		scrollbarLayout = tools.layoutScrollbar(skin[21], skin[22], skin[23], 1, testTop, testBottom, true, 1);
	}

	private void layoutTestBottom(boolean withAnswers) {
		Image[] skin = host.skin;
		// While answers show, the bottom holds the progress bar (a font line plus 4 plus twice
		// pad), the taller answer image, triple padding and testTopPad. After the test only the
		// soft-key height and one pad remain.
		progressHeight = (short) (withAnswers ? font.lineHeight() + 4 + pad * 2 : 0);
		testBottom = (short) Math.max(withAnswers ? Math.max(skin[31].getHeight(), skin[32].getHeight()) : 0,
				tools.pairHeight(skin[27], skin[28]));
		testBottom += pad * (withAnswers ? 3 : 1) + progressHeight;
		if (withAnswers) {
			testBottom += testTopPad;
		}
	}

	private final boolean detectTest(boolean check) {
		if (check) {
			testMode = Tools.bytesToText(items[0]).startsWith("@TEST@");
		}
		return testMode;
	}

	private final void advanceTest(boolean start) {
		if (start) {
			testFinished = false;
			questionIndex = 0;
			String header = Tools.bytesToText(items[0]);
			// Header fields are split by '@': field 2 is the question count, field 3 the stride
			// and field 4 the result image. Question i sits at row i × stride + base: with stride
			// 2 and base 2, rows 2, 4, 6; with stride 1 the base is 3, giving rows 3, 4, 5.
			questionCount = tools.parseNumber(Tools.field(header, '@', 2));
			questionStride = (byte) tools.parseNumber(Tools.field(header, '@', 3));
			resultImage = Tools.field(header, '@', 4);
			if (questionStride == 1) {
				questionBase = 3;
			}
			answers = new byte[questionCount];
			host.testSeen = true;
			host.setCaption(Tools.bytesToText(items[1]), false);
			layoutTestTop(pad * 2);
			testRight = (short) (pad + Tools.scrollbarWidth(scrollbarLayout));
			testLeft = (short) Math.max(testRight >> 1, pad);
			showQuestion(questionIndex * questionStride + questionBase);
			answerBounce = ArrayUtil.createShortAnimation(0, 0);
			arrowAnim = ArrayUtil.createByteAnimation(0, pad, 1, 1, false, 0);
			answerSlide = Tools.createSlide(-testBottom + testTopPad, -testBottom + testTopPad, 0,
					Math.max(1, testBottom - testTopPad >> 3), 1, true, 0, 1);
		}
		if (!start) {
			// Stores the current choice before moving on, so answers holds one choice per
			// question.
			if (questionIndex < answers.length) {
				answers[questionIndex] = selectedAnswer;
			}
			questionIndex++;
			if (questionIndex == questionCount) {
				testFinished = true;
				layoutTestBottom(!testFinished);
				// the most chosen answer picks the result after the "@KEY@" row
				int[] votes = new int[10];
				for (int i = 0; i < answers.length; i++) {
					// Answer indices index a 10-slot tally, and the winning index picks the row
					// that many places after the "@KEY@" row plus one; if no such row exists an
					// error is reported.
					votes[answers[i]]++;
				}
				int winner = Tools.indexOfMax(votes);
				boolean missing = true;
				byte[] key = tools.toBytes("@KEY@");
				int row = 0;
				while (row < items.length) {
					if (!Tools.prefixEquals(key, items[row], key.length)) {
						row++;
						continue;
					}
					showQuestion(row + 1 + winner);
					if (!testMode) {
						return;
					}
					missing = false;
					break;
				}
				if (missing) {
					GameCanvas.reportError();
				}
				return;
			}
			showQuestion(questionIndex * questionStride + questionBase);
		}
	}

	/**
	 * Draws the current question with its scroll area, and while questions remain also the
	 * progress bar, percentage, answer buttons and side arrows. Answers and soft keys are shifted
	 * by answerSlide[0], and each animation steps once per frame.
	 */
	private final void paintTest(Graphics graphics) {
		short height = this.host.height;
		short width = this.host.width;
		Image[] skin = this.host.skin;
		this.host.drawBackground(0, graphics, true);
		if (this.host.showHeader) {
			this.host.drawHeader(graphics, 0);
		}
		this.host.drawFrame(graphics, 1, 0, width, testTop - testTopPad - (this.host.skin[14].getHeight() >> 1) + 2,
				0, null, null, 0, 0, width, height);
		tools.prepare();
		font.drawString(graphics, host.title, (width >> 1) - (font.stringWidth(host.title) >> 1),
				testTop - testTopPad - (this.host.skin[14].getHeight() >> 1) - (font.lineHeight() >> 1) + 2, Graphics.TOP | Graphics.LEFT);
		if (GameCanvas.supportsAlpha()) {
			tools.prepare();
			GameCanvas.fillAlphaRect(graphics, 0, testTop - pad, width, height - testTop - testBottom + pad * 2, 0, 128);
			GameCanvas.fillAlphaRect(graphics, 0, height - testBottom + testTopPad, width, testBottom - testTopPad, 0, 128);
		}
		tools.drawLines(graphics, font, 4, questionLines, this.testLeft, testTop, width - this.testLeft - testRight,
				height - testTop - testBottom, testScroller);
		if (questionIndex < questionCount) {
			ArrayUtil.stepShortAnimation(answerBounce);
			ArrayUtil.stepByteAnimation(arrowAnim);
			ArrayUtil.stepByteAnimation(answerSlide);
			short barHeight = this.progressHeight;
			int barWidth = width - Math.max(pad * 6, width >> 5);
			int filled = tools.proportion(questionIndex, questionCount - 1, barWidth);
			int barX = (width >> 1) - (barWidth >> 1);
			int barY = height - (testBottom - testTopPad) + pad - answerSlide[0];
			graphics.setClip(barX + 1, barY + 1, filled - 1, barHeight - 2);
			tools.fillGradient(graphics, barX + 1, barY + 1, filled - 1, barHeight - 2, 1, 8981810, 2753551, 28);
			graphics.setColor(16777215);
			tools.prepare();
			graphics.drawRect(barX + 1, barY, barWidth - 2, barHeight - 1);
			graphics.drawRect(barX, barY + 1, barWidth, barHeight - 2 - 1);
			int percent = tools.proportion(questionIndex, questionCount - 1, 100);
			String label = "" + percent + " %";
			font.drawString(graphics, label, (width >> 1) - (font.stringWidth(label) >> 1),
					barY + (barHeight >> 1) - (font.lineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			int answersLeft = tools.imageWidth(skin[27]) + pad;
			int answersWidth = width - answersLeft - tools.imageWidth(skin[28]) - pad;
			// Answers split the free width into equal slots and are drawn at slot centres: 200
			// pixels and 4 answers give a step of 50 and centres 25, 75, 125 and 175 past
			// answersLeft.
			int step = answersWidth / answerLabels.length;
			tools.prepare();
			int answerY = height - pad - (skin[32].getHeight() >> 1) - answerSlide[0];
			int answerX = answersLeft + (step >> 1);
			for (int i = 0; i < answerLabels.length; i++) {
				tools.drawImage(graphics, skin[32 - (i == selectedAnswer ? 1 : 0)], answerX,
						answerY - (i == selectedAnswer ? answerBounce[0] : 0), 5, false);
				font.drawString(graphics, answerLabels[i], answerX - (font.stringWidth(answerLabels[i]) >> 1),
						answerY - (font.lineHeight() >> 1) - (i == selectedAnswer ? answerBounce[0] : 0), Graphics.TOP | Graphics.LEFT);
				answerX += step;
			}
			int arrowSize = pad * 2;
			Tools.drawArrow(graphics, answersLeft - (arrowSize >> 1) - arrowAnim[0], answerY, 12256787, arrowSize, 4);
			Tools.drawArrow(graphics, answersLeft + step * answerLabels.length + (arrowSize >> 1) + arrowAnim[0],
					answerY, 12256787, arrowSize, 6);
		}
		tools.drawSoftKey(graphics, skin[27 + (this.host.leftPressed <= 0 && this.host.leftHeld <= 0 ? 0 : 2)],
				answerSlide[0], height, 7, true, 0);
		tools.drawSoftKey(graphics, skin[28 + (this.host.rightPressed > 0 ? 2 : 0)], width - answerSlide[0], height,
				9, true, 1);
		tools.drawScrollbar(graphics, skin[21], skin[22], skin[23], testScroller, scrollbarLayout);
		Tools.updateScroller(testScroller);
	}

	private void resetTypeCache() {
		// -10 can never equal a row index, so the next getItemType call recomputes.
		cachedIndex = -10;
		cachedType = 0;
	}
}
