/*
 * GameMidlet is the MIDlet entry point. The constructor stores the instance, creates device
 * settings with the app code, builds GameView and starts its thread, and takes the Display that
 * startApp uses to show the view. pauseApp suspends music only on three device models.
 */
package Logic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.engine.device.AppSettings;

public class GameMidlet extends MIDlet {
	private GameView gameLoop;
	public static GameMenuScreen activeGame;
	private static Display display;

	public static GameMidlet instance;
	private static String appCode = "04";

	public GameMidlet() {
		instance = this;
		new AppSettings.DeviceInfo(instance, appCode);
		gameLoop = new GameView(this);
		// The game loop thread is created and started only when the view has none yet.
		if (gameLoop.gameThread == null) {
			gameLoop.gameThread = new Thread(gameLoop);
			gameLoop.gameThread.start();
		}
		display = Display.getDisplay(this);
	}

	public static void quit() {
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			// instance is cleared after notifyDestroyed, so a second quit does nothing.
			instance = null;
		}
	}

	protected void startApp() {
		if (gameLoop != null) {
			display.setCurrent(gameLoop);
		}
	}

	protected void pauseApp() {
		if (activeGame != null
				&& (AppSettings.DeviceInfo.model.equals("E680")
						|| AppSettings.DeviceInfo.model.equals("E2") || AppSettings.DeviceInfo.model
						.equals("V8"))) {
			activeGame.suspendMusic();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void requestUrl(String url) {
		try {
			// The result is only printed; an exception from the request is printed and not passed
			// on.
			boolean result = platformRequest(url);
			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
