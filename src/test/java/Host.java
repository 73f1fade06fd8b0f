import org.microemu.app.Headless;

/** Starts NET_Lizard in MicroEmulator's headless host and sends the canvas keys as the device does. */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** A new start of the MIDlet, with a new record store; the last one is ended first. */
	static GameCanvas start() throws Exception {
		if (NET_Lizard.instance != null) {
			idle(NET_Lizard.engine);
			NET_Lizard.shutdown();
		}
		NET_Lizard.engine = null;
		Headless.main(new String[] {"--appclassloader", "system", "NET_Lizard"});
		for (int i = 0; i < 400 && (NET_Lizard.engine == null || NET_Lizard.engine.grid == null); i++) {
			Thread.sleep(25);
		}
		idle(NET_Lizard.engine);
		return NET_Lizard.engine;
	}

	/** Presses and releases the keys without waiting. */
	static void send(GameCanvas canvas, int... codes) {
		for (int i = 0; i < codes.length; i++) {
			canvas.keyPressed(codes[i]);
			canvas.keyReleased(codes[i]);
		}
	}

	/** Presses the keys and waits until the canvas has handled them. */
	static void press(GameCanvas canvas, int... codes) throws Exception {
		send(canvas, codes);
		idle(canvas);
	}

	/** Moves the grid's selection to a top entry and opens it. */
	static void openTop(GameCanvas canvas, int index) throws Exception {
		while (canvas.grid.selectedIndex != index) {
			press(canvas, RIGHT);
		}
		press(canvas, FIRE);
	}

	static void idle(GameCanvas canvas) throws Exception {
		while (canvas.keyCount > 0) {
			Thread.sleep(5);
		}
		synchronized (canvas.frame) {
			// the key taken last has been handled
		}
	}

	/** Waits until the canvas shows texts[textId] as a notice or question; false if it never does. */
	static boolean showsDialog(GameCanvas canvas, int textId) throws Exception {
		for (int i = 0; i < 400 && canvas.dialogText != textId; i++) {
			Thread.sleep(10);
		}
		return canvas.dialogText == textId;
	}

	static String text(byte[] glyphs) {
		return CyrillicCodec.bytesToText(glyphs);
	}
}
