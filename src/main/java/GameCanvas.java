import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet's one canvas. It loads the data, owns the state that the screens share, runs the
 * loop, turns keys into the screens' calls and switches screens: the grid of the catalog's top
 * entries (ItemSelector) at depth 0, a reader (PageReader) below it.
 *
 * Keys are queued as they come and handled one a frame in the loop thread, so that confirm can
 * wait for its answer there; the loop holds frame while it handles a key.
 */
public final class GameCanvas
extends AlphaCanvas
implements Runnable
{
	static final String OPEN = "open_my_interface_select";
	/** Lines of texts that the canvas' own notices show. */
	static final int TEXT_LOADING = 0, TEXT_ANSWERS = 2, TEXT_PURCHASE = 5, TEXT_ERROR = 6;
	static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;
	static final String STORE = "state";
	/** 16.16 fixed-point values of 1/n. */
	static int[] reciprocals = new int[256];

	static {
		for (int n = 1; n < reciprocals.length; n++) {
			reciprocals[n] = (65536 + n - 1) / n;
		}
	}

	String[][] catalog;
	byte[][][] texts;
	BitmapFont font;
	BitmapFont boldFont;
	Tools tools;
	ArrayUtil stream = new ArrayUtil();
	Image[] skin = new Image[33];
	Image headerImage;
	Image narrowLogo;
	Image gradientBar;
	Image rowBarImage;
	/** layout[2][37]: the width of the hint arrow skin[20]; layout[3][8]: the least list row height. */
	int[][] layout = new int[4][38];
	byte[][] optionalData;

	int depth;
	short[] pathIds = new short[16];
	String[] pathTitles = new String[16];
	short[] savedSelection = new short[16];
	short lastIndex;
	boolean menuPending;
	String title;
	long timeA, timeB;
	short width = (short) getWidth();
	short height = (short) getHeight();
	int sizeClass = 3;
	int barPadding = 1;
	int framePadding = 2;
	short iconIndent;
	int imageSlots = 100;
	int frameSlots = 100;
	short previewLimit = 400;
	Object pendingData;
	short maxHalfWidth;
	short maxIconHeight;
	boolean imagesEnabled, altTextMode, extraEnabled, testSeen;
	boolean allowExtra = true;
	boolean restricted = true;
	boolean demoMode = true;
	int interfaceMode;
	String interfaceTitle;
	int interfaceSelection;
	short[] interfaceRows = new short[0];
	boolean returnToInterface, returnFlag;
	int pendingReturn;
	String[] generatedItems;
	int leftKeyMode;
	boolean autoRepeat, fullRefresh;
	int dragState, leftPressed, leftHeld, rightPressed;
	boolean showHeader, simpleScrollbar, dimContent, instantScroll, inlineNavigation;
	int rememberMode, platform;
	int[] contentArea;

	ItemSelector grid;
	PageReader reader;
	int screenDepth;
	final Object frame = new Object();
	private Thread loop;
	private final int[] keys = new int[16];
	int keyCount;
	private int heldCode, heldFrames;
	private boolean loading;
	private int progressDone, progressTotal;
	int dialogText = -1;
	private boolean dialogQuestion;

	public GameCanvas() {
		font = BitmapFont.createDefault();
		boldFont = BitmapFont.create("b", "b");
		tools = new Tools(this, font);
		tools.stream = stream;
		byte[][] rows = readLines("catalog");
		catalog = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			catalog[i] = fields(Tools.bytesToText(rows[i]));
		}
		rows = readLines("texts");
		texts = new byte[rows.length][][];
		for (int i = 0; i < rows.length; i++) {
			texts[i] = tools.toByteArrays(fields(Tools.bytesToText(rows[i])));
		}
		byte[] extra = tools.decodeDefault("extra");
		if (extra != null) {
			optionalData = tools.splitText(extra);
		}
		resetState(0);
		load();
	}

	private byte[][] readLines(String name) {
		return tools.trimNewlinesAll(tools.splitText(tools.decodeDefault(name)));
	}

	/** The pieces of a row between ';'. */
	private static String[] fields(String row) {
		int count = 1;
		for (int i = row.indexOf(';'); i >= 0; i = row.indexOf(';', i + 1)) {
			count++;
		}
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = Tools.field(row, ';', i);
		}
		return result;
	}

	private int topCount() {
		return Integer.parseInt(catalog[0][0]);
	}

	// ---- the loop and the keys ----

	void startLoop() {
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public void run() {
		synchronized (frame) {
			openScreen();
		}
		while (true) {
			synchronized (frame) {
				int code = nextKey();
				int key = toKey(code != 0 ? code : heldCode);
				if (code != 0) {
					dispatch(key);
				} else if (heldCode != 0 && autoRepeat && ++heldFrames > 5 && key != 5 && key != -1) {
					dispatch(key);
				}
			}
			if (NET_Lizard.instance == null) {
				return;
			}
			repaintNow();
			pause();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {/* empty */}
	}

	protected void keyPressed(int code) {
		synchronized (keys) {
			if (keyCount < keys.length) {
				keys[keyCount++] = code;
			}
		}
		int key = toKey(code);
		heldCode = code;
		heldFrames = 0;
		autoRepeat = true;
		dragState = key == 4 ? -1 : key == 6 ? 1 : 0;
		leftPressed = code == KEY_SOFT_LEFT ? 1 : 0;
		leftHeld = code != KEY_SOFT_LEFT && key == 5 ? 1 : 0;
		rightPressed = code == KEY_SOFT_RIGHT ? 1 : 0;
	}

	protected void keyReleased(int code) {
		heldCode = 0;
		dragState = 0;
		leftPressed = 0;
		leftHeld = 0;
		rightPressed = 0;
	}

	/** The next queued key code, 0 when there is none. */
	int nextKey() {
		synchronized (keys) {
			if (keyCount == 0) {
				return 0;
			}
			int code = keys[0];
			System.arraycopy(keys, 1, keys, 0, --keyCount);
			return code;
		}
	}

	/** A key as the screens take it: keypad digits (2, 8, 4, 6 for the arrows), 5 select, -1 back. */
	private int toKey(int code) {
		if (code == KEY_SOFT_LEFT) {
			return 5;
		}
		if (code == KEY_SOFT_RIGHT) {
			return -1;
		}
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return code - KEY_NUM0;
		}
		switch (code == 0 ? 0 : getGameAction(code)) {
			case UP:
				return 2;
			case DOWN:
				return 8;
			case LEFT:
				return 4;
			case RIGHT:
				return 6;
			case FIRE:
				return 5;
			default:
				return 0;
		}
	}

	private void dispatch(int key) {
		String next = "";
		if (grid != null) {
			if (key == 2) {
				grid.moveUp();
			} else if (key == 8) {
				grid.moveDown();
			} else if (key == 4) {
				grid.movePrevious();
			} else if (key == 6) {
				grid.moveNext();
			} else if (key == 5) {
				next = grid.openSelected();
			} else if (key == -1 && depth <= 0) {
				save();
				NET_Lizard.shutdown();
			}
		} else if (reader != null) {
			if (key == 1) {
				reader.pageUp();
			} else if (key == 2) {
				reader.moveUp();
			} else if (key == 3) {
				reader.pageDown();
			} else if (key == 4) {
				reader.moveLeft();
			} else if (key == 6) {
				reader.moveRight();
			} else if (key == 8) {
				reader.moveDown();
			} else if (key == 5) {
				next = reader.select();
			} else if (key == -1) {
				next = reader.back();
			}
		}
		if (OPEN.equals(next)) {
			openScreen();
		}
		loading = false;
	}

	/** Builds the screen for the depth: the grid at 0, a reader below; the row left is kept for the way back. */
	private void openScreen() {
		int from = screenDepth;
		if (grid != null && depth > 0) {
			savedSelection[0] = grid.selectedIndex;
		}
		if (reader != null && depth > from && !returnFlag) {
			savedSelection[from] = reader.selected;
		}
		grid = null;
		reader = null;
		if (depth <= 0) {
			depth = 0;
			ItemSelector selector = new ItemSelector(this);
			selector.selectIndex(savedSelection[0]);
			selector.updateScroll();
			grid = selector;
		} else {
			String[] entry = catalog[pathIds[depth]];
			PageReader page = new PageReader(entry.length >= 3, pathTitles[depth], this);
			if (depth < from || returnFlag) {
				page.selected = savedSelection[depth];
				page.scrollToSelection();
				returnFlag = false;
			}
			if (entry.length < 3 && depth > from && interfaceMode == 0 && !entry[0].equals("51")) {
				remember(pathTitles[depth]);
			}
			reader = page;
		}
		screenDepth = depth;
		menuPending = false;
		save();
	}

	/** Puts an opened entry's title first in the history. */
	private void remember(String entryTitle) {
		String[] old = generatedItems == null ? new String[0] : generatedItems;
		int count = 1;
		for (int i = 0; i < old.length; i++) {
			if (!old[i].equals(entryTitle)) {
				count++;
			}
		}
		String[] list = new String[count];
		list[0] = entryTitle;
		for (int i = 0, n = 1; i < old.length; i++) {
			if (!old[i].equals(entryTitle)) {
				list[n++] = old[i];
			}
		}
		generatedItems = list;
	}

	/** Shows texts[textId] over the screen; a question waits for yes (select) or no (back), a notice for any key. */
	boolean confirm(int textId, boolean question) {
		dialogText = textId;
		dialogQuestion = question;
		int answer = 0;
		while (answer == 0 && NET_Lizard.instance != null) {
			repaintNow();
			int code = nextKey();
			if (code == 0) {
				pause();
			} else if (!question) {
				answer = 1;
			} else {
				int key = toKey(code);
				answer = key == 5 ? 1 : key == -1 ? -1 : 0;
			}
		}
		dialogText = -1;
		return answer > 0;
	}

	/** The purchase offer: there is no purchase path, so the restrictions stay. */
	void showPurchase() {
		confirm(TEXT_PURCHASE, false);
	}

	static void reportError() {
		NET_Lizard.engine.confirm(TEXT_ERROR, false);
	}

	/** The extra content needs the full version. */
	boolean requestExtra() {
		showPurchase();
		return false;
	}

	void setCaption(String caption, boolean show) {
		title = caption;
		if (show) {
			repaintNow();
		}
	}

	// ---- loading ----

	void showLoading(boolean on) {
		loading = on;
		if (on) {
			repaintNow();
		}
	}

	boolean startProgress(int steps) {
		if (progressTotal > 0) {
			return false;
		}
		progressTotal = steps * 5;
		progressDone = 0;
		return true;
	}

	void stepProgress() {
		if (progressTotal > 0) {
			progressDone++;
			repaintNow();
		}
	}

	void finishProgress(boolean show) {
		progressDone = progressTotal;
		if (show) {
			repaintNow();
		}
		progressTotal = 0;
	}

	void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/** The skin, the logo and the gradient bar that the grid draws; the argument is not used. */
	void loadSkin(int unused) {
		for (int i = 13; i < skin.length; i++) {
			skin[i] = tools.loadImage("s" + i + ".png", false);
		}
		headerImage = skin[13];
		narrowLogo = tools.loadImage("logo.png", false);
		gradientBar = tools.loadImage("grad.png", false);
		layout[2][37] = skin[20].getWidth();
		layout[3][8] = font.lineHeight() + 6;
	}

	/** The top entries' icons, two frames side by side. */
	void loadAllIcons() {
		for (int i = 0; i < topCount(); i++) {
			skin[i] = tools.loadImage("s" + i + ".png", false);
		}
	}

	/** The largest icon half-width and height. */
	void loadIcons() {
		for (int i = 0; i < topCount(); i++) {
			maxHalfWidth = (short) Math.max(maxHalfWidth, skin[i].getWidth() >> 1);
			maxIconHeight = (short) Math.max(maxIconHeight, skin[i].getHeight());
		}
	}

	// ---- the catalog and the lists the canvas makes ----

	boolean isVisible(int row) {
		return catalog[row].length >= 2 && catalog[row][1].length() > 0;
	}

	/** A top entry whose name is a URL is handed to the platform and not entered. */
	boolean handleProtocol(String name) {
		if (name.indexOf("://") < 0) {
			return false;
		}
		try {
			NET_Lizard.instance.platformRequest(name);
		} catch (Exception e) {/* empty */}
		depth--;
		return true;
	}

	private String[] orEmpty(String[] list) {
		return list != null && list.length > 0 ? list : new String[] {Tools.bytesToText(texts[3][0])};
	}

	String[] getGeneratedList() {
		return orEmpty(generatedItems);
	}

	/** Whether the entry behind a folder row has been opened. */
	boolean isMarked(int row) {
		if (reader == null || !reader.isFolder || generatedItems == null) {
			return false;
		}
		String entryTitle = Tools.bytesToText(reader.items[row]);
		for (int i = 0; i < generatedItems.length; i++) {
			if (generatedItems[i].equals(entryTitle)) {
				return true;
			}
		}
		return false;
	}

	/** Looks the query up among the catalog's titles; the reader rebuilt next lists the matches. */
	void openLink(String query) {
		savedSelection[depth] = reader.selected;
		interfaceTitle = query;
		interfaceSelection = 0;
		short[] rows = new short[catalog.length];
		int count = 0;
		for (int row = 1; row < catalog.length; row++) {
			if (catalog[row].length >= 2 && Tools.normalize(catalog[row][1]).indexOf(query) >= 0) {
				rows[count++] = (short) row;
			}
		}
		interfaceRows = new short[count];
		System.arraycopy(rows, 0, interfaceRows, 0, count);
	}

	String[] getInterfaceList(int mode) {
		String[] titles = new String[interfaceRows.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = catalog[interfaceRows[i]][1];
		}
		return orEmpty(titles);
	}

	Image findInterfaceIcon(Image icon, int row) {
		return row < interfaceRows.length ? icon : null;
	}

	/** Select opens the match, back leaves the list; the reader then asks for the rebuilt screen. */
	boolean activateInterfaceItem(int row, boolean confirm) {
		if (confirm && row >= interfaceRows.length) {
			return true;
		}
		interfaceMode = 0;
		pendingReturn = 1;
		if (confirm) {
			depth++;
			pathIds[depth] = interfaceRows[row];
			pathTitles[depth] = catalog[interfaceRows[row]][1];
			savedSelection[depth] = 0;
		}
		return false;
	}

	// ---- settings and the state kept ----

	void resetState(int unused) {
		imagesEnabled = true;
		altTextMode = true;
		extraEnabled = false;
		testSeen = false;
		generatedItems = null;
	}

	/** Settings, opened entries and the kept rows into the record store. */
	void save() {
		stream.buffer = new byte[256];
		stream.position = 0;
		tools.writeStringArray(generatedItems);
		stream.writeShort((short) ((imagesEnabled ? 1 : 0) | (altTextMode ? 2 : 0) | (extraEnabled ? 4 : 0) | (testSeen ? 8 : 0)));
		for (int i = 0; i < savedSelection.length; i++) {
			stream.writeShort(savedSelection[i]);
		}
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(stream.buffer, 0, stream.position);
			} else {
				store.setRecord(1, stream.buffer, 0, stream.position);
			}
			store.closeRecordStore();
		} catch (Exception e) {/* empty */}
	}

	private void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			stream.buffer = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			return;
		}
		stream.position = 0;
		generatedItems = tools.readStringArray();
		int flags = stream.readShort();
		imagesEnabled = (flags & 1) != 0;
		altTextMode = (flags & 2) != 0;
		extraEnabled = (flags & 4) != 0;
		testSeen = (flags & 8) != 0;
		for (int i = 0; i < savedSelection.length; i++) {
			savedSelection[i] = stream.readShort();
		}
	}

	// ---- text ----

	/** The soft-key caption of a text, cut to the key. */
	byte[] label(byte[] text) {
		return ellipsize(text, false, skin[16].getWidth() - 4, false);
	}

	/** The left caption, null while the left key has nothing to do: in the full text of a history row. */
	byte[] softLabel(byte[] label) {
		return reader != null && reader.generatedList && reader.inSubpage ? null : label;
	}

	boolean canSelect() {
		return !menuPending;
	}

	/** The title cut to half the screen less reserve, with "...". */
	String fitTitle(String text, boolean bold, int reserve) {
		return Tools.bytesToText(ellipsize(tools.toBytes(text), bold, (width >> 1) - reserve, false));
	}

	/** The text cut to the width, with "..."; the last flag is not used. */
	byte[] ellipsize(byte[] text, boolean bold, int maxWidth, boolean flag) {
		BitmapFont measure = bold ? boldFont : font;
		byte[] cut = text;
		byte[] dots = tools.toBytes("...");
		for (int n = text.length; n > 0 && measure.bytesWidth(cut) > maxWidth; ) {
			cut = Tools.concat(ArrayUtil.copyPrefix(text, --n), dots);
		}
		return cut;
	}

	int getPadding() {
		return sizeClass;
	}

	short getScrollbarWidth() {
		return (short) (skin[23].getWidth() + 2);
	}

	// ---- drawing ----

	public void paint(Graphics g) {
		tools.graphics = g;
		if (grid != null) {
			grid.paint(g);
		} else if (reader != null) {
			reader.paint(g);
		} else {
			drawBackground(0, g, true);
		}
		g.setClip(0, 0, width, height);
		int middle = height >> 1;
		if (loading || grid == null && reader == null) {
			font.drawBytes(g, texts[TEXT_LOADING][0], width >> 1, middle, Graphics.HCENTER | Graphics.VCENTER);
			if (progressTotal > 0) {
				g.setColor(0xFFFFFF);
				g.drawRect(width >> 2, middle + 12, width >> 1, 6);
				g.fillRect(width >> 2, middle + 12, (width >> 1) * Math.min(progressDone, progressTotal) / progressTotal, 6);
			}
		}
		if (dialogText >= 0) {
			byte[][] lines = tools.wrapLines(texts[dialogText][0], font, width - 40, true, false, false);
			int boxHeight = (lines.length + 1) * font.lineHeight();
			g.setColor(0x102030);
			g.fillRoundRect(16, middle - (boxHeight >> 1), width - 32, boxHeight, 8, 8);
			g.setColor(0xFFFFFF);
			g.drawRoundRect(16, middle - (boxHeight >> 1), width - 32, boxHeight, 8, 8);
			for (int i = 0; i < lines.length; i++) {
				font.drawBytes(g, lines[i], width >> 1, middle - (boxHeight >> 1) + (i * 2 + 1) * font.lineHeight() / 2, Graphics.HCENTER | Graphics.TOP);
			}
			if (dialogQuestion) {
				drawSoftKeys(g, label(texts[TEXT_ANSWERS][0]), label(texts[TEXT_ANSWERS][1]));
			}
		}
	}

	void drawBackground(int top, Graphics g, boolean withBar) {
		g.setClip(0, 0, width, height);
		tools.fillGradient(g, 0, top, width, height - top, 1, 0x24486C, 0x08101C, 16);
		if (withBar && gradientBar != null) {
			g.drawImage(gradientBar, 0, height, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/** The header strip, moved up by -shift. */
	void drawHeader(Graphics g, int shift) {
		if (skin[13] != null) {
			g.setClip(0, 0, width, height);
			g.drawImage(skin[13], 0, shift, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Kind 1 is the title box, any other the selection bar; null layout and skin mean the canvas' own. */
	void drawFrame(Graphics g, int kind, int x, int w, int centreY, int unused, int[][] frameLayout, Image[] frameSkin,
			int clipX, int clipY, int clipW, int clipH) {
		int h = kind == 1 ? (frameSkin == null ? skin : frameSkin)[14].getHeight() - 4
				: (frameLayout == null ? layout : frameLayout)[3][8] - 2;
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(kind == 1 ? 0x284B6E : 0x3C78B4);
		g.fillRoundRect(x, centreY - (h >> 1), w, h, 8, 8);
		g.setColor(0xC8DCF0);
		g.drawRoundRect(x, centreY - (h >> 1), w, h, 8, 8);
	}

	/** A scrollbar at x: the track from y down h pixels, the thumb thumbY into it, the arrows outside. */
	void drawScrollbar(boolean shown, short x, short y, short h, short thumbY, Graphics g, int thumbHeight) {
		if (shown) {
			g.setClip(0, 0, width, height);
			g.setColor(0x3C5A78);
			g.fillRect(x + (skin[23].getWidth() >> 1) - 1, y, 2, h);
			g.drawImage(skin[21], x, y - 3, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(skin[22], x, y + h + 3, Graphics.TOP | Graphics.LEFT);
			g.drawImage(skin[23], x, y + thumbY, Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawIcon(Graphics g, Image image, int x, int y, int keypad, boolean wholeScreen) {
		tools.drawImage(g, image, x, y, keypad, wholeScreen);
	}

	/** The soft keys, pressed while held; a null caption leaves its key out. */
	void drawSoftKeys(Graphics g, byte[] left, byte[] right) {
		if (left != null) {
			drawKey(g, skin[leftPressed > 0 || leftHeld > 0 ? 29 : 16], left, 0, height, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			drawKey(g, skin[rightPressed > 0 ? 30 : 17], right, width, height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** A key image at the anchor with its caption in the middle. */
	void drawKey(Graphics g, Image image, byte[] caption, int x, int y, int anchor) {
		int w = image.getWidth();
		int h = image.getHeight();
		int left = x - ((anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w >> 1 : 0);
		int top = y - ((anchor & Graphics.BOTTOM) != 0 ? h : (anchor & Graphics.VCENTER) != 0 ? h >> 1 : 0);
		g.setClip(0, 0, width, height);
		g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		font.drawBytes(g, caption, left + (w >> 1), top + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	void setContentArea(int x, int y, int w, int h) {
		contentArea = new int[] {x, y, w, h};
	}
}
