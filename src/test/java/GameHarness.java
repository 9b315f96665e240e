import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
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
        return ((Integer) field(FrontEnd.class, null, "currentState")).intValue();
    }

    protected static GameScreen game() {
        return (GameScreen) field(FrontEnd.class, null, "game");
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

    /** Runs frames until the talk box has shown its rows, then presses the key. */
    protected void pressWhenShown(int key) {
        for (int i = 0; i < 60 && !((Boolean) field(GameScreen.class, game(), "lineDone")).booleanValue(); i++) {
            frames(1);
        }
        press(key);
    }

    /** From the main menu: a new game, the opening skipped, the home port's card view. */
    protected void toHomePort() {
        newGame();
        pressWhenShown(-7);
    }

    /** Moves the port's card cursor onto the card and opens it. */
    protected void openCard(int card) {
        assertEquals(16, game().mode);
        TradePanel panel = game().cityView;
        int slot = 0;
        while (panel.cardIdAt(slot) != card) {
            slot++;
        }
        frames(3);
        while (panel.selectedSlot != slot) {
            press(panel.selectedSlot < slot ? -4 : -3);
        }
        press(-5);
    }

    /** Sets sail from the port's harbour (card 8); without the chart its purchase prompt opens. */
    protected void setSail() {
        openCard(8);
        frames(40);
        press(-5);
    }

    /** The first line of a newsTexts scene. */
    protected static String sceneLine(int scene) {
        return game().newsTexts.getLine(((short[]) field(GameScreen.class, game(), "lineStart"))[scene]);
    }

    protected static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
