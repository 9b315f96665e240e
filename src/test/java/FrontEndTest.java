/*
 * Steps the game through its front-end screens by key presses and checks state numbers, volume,
 * menu cursor, help page and music index after each. A static listener gathers the emulator's
 * messages so that linkOpened can see whether the more-games page was requested, and quit checks
 * that the running MIDlet is no longer the Gamelet. The text test builds its byte stream by hand
 * instead, to check that TextLines copes with partial reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class FrontEndTest extends GameHarness {
    /**
     * The listener may append from another thread, so every access locks on it; a match clears it
     * so a later check starts empty.
     */
    private static final StringBuffer requests = new StringBuffer();

    static {
        // MicroEmulator answers platformRequest with a message naming the URL.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                synchronized (requests) {
                    requests.append(text);
                }
            }
        });
    }

    /**
     * The message may come late, so this polls up to 50 times 20 ms apart, about a second, and
     * returns false only after the full wait.
     */
    private boolean linkOpened() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            synchronized (requests) {
                if (requests.indexOf("http://games.example/center.jsp") >= 0) {
                    requests.setLength(0);
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * True once the emulator's current MIDlet is not Gamelet.instance, which the tests take as the
     * game having quit.
     */
    private static boolean quit() {
        return MIDletBridge.getCurrentMIDlet() != Gamelet.instance;
    }

    @Test
    public void startGoesFromTheSoundPromptThroughTheTitleToTheMainMenu() {
        // GameCanvas.start opens the sound prompt, state 7; -6 there keeps volume at 100 and leads
        // to state 1, which is given up to 80 frames to end before state 0 must last 5 more frames
        // until key 53 reaches the menu, state 2.
        assertEquals(7, state());
        press(-6);
        assertEquals(100, GameCanvas.volume);
        assertEquals(1, state());
        for (int i = 0; i < 80 && state() == 1; i++) {
            frames(1);
        }
        assertEquals(0, state());
        frames(5);
        assertEquals(0, state());
        press(53);
        assertEquals(2, state());
    }

    @Test
    public void soundPromptOffMutes() {
        // -7 on the sound prompt sets volume to 0 but still goes on to state 1.
        press(-7);
        assertEquals(0, GameCanvas.volume);
        assertEquals(1, state());
    }

    @Test
    public void textsAreReadWholeFromAStreamThatDeliversThemInPieces() throws Exception {
        byte[] text = "\u626c\u5dde\u660e\u5dde".getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.write(new byte[] {2, 2});
        out.writeInt(text.length);
        out.write(text);
        // Each read hands back at most 5 bytes, so the 12 text bytes take at least three reads;
        // taking one read as the whole text would cut the line short.
        ByteArrayInputStream pieces = new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        };
        assertEquals("\u660e\u5dde", new TextLines(new DataInputStream(pieces)).getLine(1));
    }

    @Test
    public void mainMenuWrapsAndOpensEachIcon() throws Exception {
        toMainMenu();
        FrontEnd screen = GameCanvas.screen;
        // The cursor starts at 5; -4 wraps 5 to 0 and -3 wraps 0 back to 5.
        assertEquals(5, field(FrontEnd.class, screen, "selectedIndex"));
        press(-4);
        assertEquals(0, field(FrontEnd.class, screen, "selectedIndex"));
        press(-3);
        assertEquals(5, field(FrontEnd.class, screen, "selectedIndex"));
        // Icons 1 to 3 open help, settings and the archive; each comes back to the menu, where
        // the cursor starts again at 5. Icon 4 starts a game, as every newGame() does. Icon 5,
        // more games, opens the link and quits, as the exit's confirm does.
        int[] opens = {4, 3, 8};
        int[] back = {-7, -6, -7};
        for (int icon = 1; icon <= 3; icon++) {
            // From 5, icon + 1 presses of -4 reach the icon: for icon 1, 5 goes to 0, then 1.
            for (int step = 0; step <= icon; step++) {
                press(-4);
            }
            press(-5);
            assertEquals(opens[icon - 1], state());
            press(back[icon - 1]);
            assertEquals(2, state());
        }
        press(-5);
        assertEquals(125, state());
        assertTrue(linkOpened());
        assertTrue(quit());
    }

    @Test
    public void helpTurnsPagesAndReturns() {
        toMainMenu();
        // Two -4 presses take the cursor from 5 to 1, help.
        press(-4);
        press(-4);
        press(-5);
        assertEquals(4, state());
        FrontEnd screen = GameCanvas.screen;
        assertTrue(screen.pageCount > 1);
        assertEquals(0, screen.currentPage);
        // Pages do not wrap: -3 on page 0 and -4 on the last page leave the page as it is.
        press(-3);
        assertEquals(0, screen.currentPage);
        for (int page = 1; page < screen.pageCount; page++) {
            press(-4);
            assertEquals(page, screen.currentPage);
        }
        press(-4);
        assertEquals(screen.pageCount - 1, screen.currentPage);
        press(-3);
        assertEquals(screen.pageCount - 2, screen.currentPage);
        press(-7);
        assertEquals(2, state());
    }

    @Test
    public void settingsStepVolumeAndMusicThenConfirmReturns() {
        toMainMenu();
        // Three -3 presses take the cursor from 5 to 2, settings.
        press(-3);
        press(-3);
        press(-3);
        press(-5);
        assertEquals(3, state());
        // Volume moves in steps of 25 and stops at 100 and 0: -4 at 100 stays, four -3 presses
        // reach 0, a fifth stays, and -4 gives 25.
        press(-4);
        assertEquals(100, GameCanvas.volume);
        for (int level = 75; level >= 0; level -= 25) {
            press(-3);
            assertEquals(level, GameCanvas.volume);
        }
        press(-3);
        assertEquals(0, GameCanvas.volume);
        press(-4);
        assertEquals(25, GameCanvas.volume);
        FrontEnd screen = GameCanvas.screen;
        // -2 moves to the music row, where the index stops at 2 and at 0 without wrapping; -6 then
        // confirms and returns to the menu.
        press(-2);
        assertEquals(2, screen.musicIndex);
        press(-4);
        assertEquals(2, screen.musicIndex);
        press(-3);
        press(-3);
        assertEquals(0, screen.musicIndex);
        press(-3);
        assertEquals(0, screen.musicIndex);
        press(-6);
        assertEquals(2, state());
    }

    @Test
    public void exitAsksThenConfirmOpensTheLinkAndQuits() throws Exception {
        toMainMenu();
        // One -4 from 5 reaches icon 0, whose -5 asks to exit in state 124 while the game still
        // runs.
        press(-4);
        press(-5);
        assertEquals(124, state());
        assertSame(MIDletBridge.getCurrentMIDlet(), Gamelet.instance);
        press(-5);
        assertEquals(125, state());
        assertTrue(linkOpened());
        assertTrue(quit());
    }

    @Test
    public void exitBackQuitsWithoutTheLink() throws Exception {
        toMainMenu();
        press(-4);
        press(-5);
        // -7 on the exit prompt quits at once and leaves state 124; the negative check costs the
        // full polling second.
        press(-7);
        assertTrue(quit());
        assertEquals(124, state());
        assertTrue(!linkOpened());
    }

    @Test
    public void hidingDuringPlayPausesAndResumes() throws Exception {
        newGame();
        assertEquals(16, state());
        // MicroEmulator pauses the MIDlet when its window is minimised: the Gamelet's canvas is
        // the one this test steps. A second pause keeps the state the first one paused.
        Field shown = Gamelet.class.getDeclaredField("canvas");
        shown.setAccessible(true);
        shown.set(Gamelet.instance, canvas);
        for (int pause = 0; pause < 2; pause++) {
            Gamelet.instance.pauseApp();
            frames(1);
            assertEquals(6, state());
        }
        // -6 in the pause resumes state 16; after a new pause, -7 leaves for the main menu
        // instead.
        press(-6);
        assertEquals(16, state());
        Gamelet.instance.pauseApp();
        frames(1);
        press(-7);
        assertEquals(2, state());
    }

    @Test
    public void paidPromptFailsToSendThenRetriesOrGoesBack() {
        toHomePort();
        setSail();
        assertEquals(127, state());
        FrontEnd screen = GameCanvas.screen;
        // No send is paid: the failure's retry shows the prompt again, and back leaves it.
        press(-5);
        assertEquals(126, state());
        assertEquals(0, screen.item1Owned);
        press(-6);
        assertEquals(127, state());
        press(-5);
        press(-7);
        assertEquals(2, state());
        assertEquals(0, screen.item1Owned);
    }
}
