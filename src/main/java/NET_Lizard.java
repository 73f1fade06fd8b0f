/*
 * MIDlet entry point: the constructor stores itself in the static instance and creates the
 * resource loader before building the GameCanvas, and startApp starts that canvas's loop.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard
extends MIDlet
{
	static NET_Lizard instance;
	static GameCanvas engine;

	public NET_Lizard() {
		instance = this;
		ResourceLoader.createInstance();
		engine   = new GameCanvas();
	}

	public final void destroyApp(boolean flag) {
		notifyDestroyed();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public static void shutdown(){
		ResourceLoader.clearInstance();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public final void startApp() {
		engine.startLoop();
	}
}
