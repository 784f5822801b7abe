import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the game's canvas, whose constructor starts the game
 * thread.
 */
public class MainMidlet extends MIDlet {

	public static MainMidlet midlet;

	protected void startApp() {
		if (midlet != this) {
			midlet = this;
			Display.getDisplay(this).setCurrent(new GameScreen());
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
