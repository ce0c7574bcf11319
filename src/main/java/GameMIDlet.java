import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: puts one GameScreen on the display and runs its tick.
 */
public class GameMIDlet extends MIDlet {

    private GameScreen screen = null;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            GameCanvas.attachDisplay(Display.getDisplay(this));
            screen.initialize();
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.running = true;
        new Thread(screen).start();
    }

    protected void pauseApp() {
        screen.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        screen.running = false;
    }
}
