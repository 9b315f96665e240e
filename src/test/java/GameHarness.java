import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;

/**
 * Boots MicroEmulator once, then starts a fresh game for each test and steps it frame by frame,
 * as GameCanvas's thread does, with keys sent the way the phone sends them.
 */
public abstract class GameHarness {
    protected GameCanvas canvas;

    @Before
    public void startGame() throws Exception {
        // Boots MicroEmulator with HostGamelet, again after a test has quit the game.
        if (Gamelet.instance == null || MIDletBridge.getCurrentMIDlet() != Gamelet.instance) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml",
                    "--appclassloader", "system", "HostGamelet"});
        }
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        canvas = new GameCanvas();
        canvas.start();
        frames(1);
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame();
        }
    }

    /** Presses and releases a key, then runs frames until the key has been seen and acted on. */
    protected void press(int key) {
        canvas.keyPressed(key);
        canvas.frame();
        canvas.keyReleased(key);
        frames(1);
    }

    protected static int state() {
        return ((Integer) field(GameScreen2.class, null, "currentState")).intValue();
    }

    protected static GameScreen game() {
        return (GameScreen) field(GameScreen2.class, null, "game");
    }

    protected static Object field(Class type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the sound prompt, through the wipe and the title, to the main menu. */
    protected void toMainMenu() {
        press(-6);
        for (int i = 0; i < 80 && state() != 0; i++) {
            frames(1);
        }
        press(-5);
    }

    /** From the main menu's new game icon (4) into the game, state 16. */
    protected void newGame() {
        toMainMenu();
        press(-3);
        press(-5);
        frames(2);
    }
}
