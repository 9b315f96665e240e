/*
 * First startApp stores the MIDlet in instance, shows a new GameCanvas and runs it on its own
 * thread; a later startApp or pauseApp only forwards show or hide to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet
extends MIDlet {
    static Gamelet instance;
    private GameCanvas canvas;

    @Override
    public void startApp() {
        if (this.canvas != null) {
            this.canvas.showNotify();
            return;
        }
        instance = this;
        this.canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    @Override
    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }
}
