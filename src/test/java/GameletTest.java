import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The start as the README's: MicroEmulator runs the game's own Gamelet, whose thread steps the
 * canvas that Display shows. Each test class runs in a JVM of its own, so this thread is gone
 * before the frame-stepped tests begin.
 */
public class GameletTest {
    private static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && (GameCanvas.screen == null || GameHarness.state() != state); i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameHarness.state());
    }

    @Test
    public void startShowsTheCanvasAtTheSoundPromptAndRunsTheGame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml",
                "--appclassloader", "system", "Gamelet"});
        waitFor(7);
        GameCanvas canvas = (GameCanvas) Display.getDisplay(Gamelet.instance).getCurrent();
        assertTrue(canvas.isShown());
        // The game thread takes the key on a frame of its own: the sound on, then the title's wipe.
        for (int i = 0; i < 20 && GameHarness.state() == 7; i++) {
            canvas.keyPressed(-6);
            Thread.sleep(200);
            canvas.keyReleased(-6);
        }
        assertEquals(1, GameHarness.state());
        assertEquals(100, GameCanvas.volume);
    }
}
