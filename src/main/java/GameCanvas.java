import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The screen and the game thread. Every frame FrontEnd updates and paints into a 240x320
 * off-screen buffer, which is then shown. The static helpers are shared by all screens.
 */
public class GameCanvas
extends Canvas
implements Runnable {
    /**
     * What keyCode and keyPressed hold when no key is down.
     */
    static final int NO_KEY = 268435455;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Image buffer = Image.createImage(240, 320);
    static Graphics graphics = buffer.getGraphics();
    /**
     * The key pressed since the last frame, seen for one frame only.
     */
    static int keyCode = NO_KEY;
    /**
     * The key held down, until it is released.
     */
    static int keyPressed = NO_KEY;
    static int volume = 100;
    static FrontEnd screen;
    private static SoundPlayer music;
    private static Random random = new Random();
    /**
     * The settings record, the archive bits at 593, the saved-slot bits at 609 and the save slots.
     */
    private static final String STORE = "settings";

    public GameCanvas() {
        this.setFullScreenMode(true);
        graphics.setFont(font);
    }

    public void run() {
        try {
            this.start();
            while (true) {
                long frameStart = System.currentTimeMillis();
                this.frame();
                long rest = 80 - (System.currentTimeMillis() - frameStart);
                Thread.sleep(rest > 10 ? rest : 10);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the game and starts at the sound prompt, state 7.
     */
    final void start() throws java.io.IOException {
        screen = new FrontEnd(this);
        screen.loadResources();
        screen.loadMedia();
        screen.setNextState(7);
    }

    final void frame() {
        screen.update();
        graphics.setClip(0, 0, 240, 320);
        screen.paint(graphics);
        this.repaint();
        this.serviceRepaints();
        keyCode = NO_KEY;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        keyCode = key;
        keyPressed = key;
    }

    protected void keyReleased(int key) {
        keyPressed = NO_KEY;
    }

    public void showNotify() {
    }

    /**
     * Hiding the canvas pauses the game in state 6, which resumes the state it paused. Hiding it
     * again while paused keeps that state to resume.
     */
    public void hideNotify() {
        if (screen != null && FrontEnd.currentState != 6) {
            screen.setNextState(6);
        }
    }

    static void clearKeys() {
        keyCode = NO_KEY;
        keyPressed = NO_KEY;
    }

    static void clearScreen(int colour) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Steps i up within 0..n-1: past the end it wraps to 0, or stays at the end without wrap.
     */
    static int nextIndex(int i, int n, boolean wrap) {
        if (i + 1 < n) {
            return i + 1;
        }
        return wrap ? 0 : i;
    }

    static int prevIndex(int i, int n, boolean wrap) {
        if (i > 0) {
            return i - 1;
        }
        return wrap && n > 0 ? n - 1 : i;
    }

    /**
     * A random number from low to high, both included.
     */
    static int randomInt(int low, int high) {
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    static void prepareLoading() {
        clearScreen(0);
        graphics.setColor(16777215);
        graphics.drawString("\u8f7d\u5165\u4e2d...", 120, 150, Graphics.TOP | Graphics.HCENTER);
    }

    static void exitGame() {
        saveSettings();
        Gamelet.instance.notifyDestroyed();
    }

    static void playSound(SoundPlayer sound) {
        play(sound, false);
    }

    /**
     * Music loops and replaces the music that played before.
     */
    static void playMusic(SoundPlayer sound) {
        play(sound, true);
    }

    private static void play(SoundPlayer sound, boolean looped) {
        // A machine with no audio device or no player for the format stays silent.
        try {
            if (looped && music != null) {
                music.stop();
            }
            if (sound == null || volume == 0) {
                return;
            }
            sound.stop();
            if (!sound.prepare()) {
                return;
            }
            if (looped) {
                music = sound;
                sound.playLooped();
            } else {
                sound.playOnce();
            }
        } catch (Throwable e) {
        }
    }

    private static byte[] readStore() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static byte readRecordByte(int offset) {
        byte[] data = readStore();
        return data != null && offset < data.length ? data[offset] : 0;
    }

    static int readRecordBit(int offset, int bit) {
        return readRecordByte(offset) >> bit & 1;
    }

    /**
     * Writes one byte at offset in the settings record.
     */
    static void writeRecord(byte value, int offset, int unused) {
        writeRecord(new byte[] {value}, offset);
    }

    static void writeRecord(byte[] bytes, int offset) {
        try {
            byte[] data = readStore();
            if (data == null || data.length < offset + bytes.length) {
                byte[] larger = new byte[offset + bytes.length];
                if (data != null) {
                    System.arraycopy(data, 0, larger, 0, data.length);
                }
                data = larger;
            }
            System.arraycopy(bytes, 0, data, offset, bytes.length);
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static byte[] readRecord(int offset, int length) {
        byte[] data = readStore();
        byte[] bytes = new byte[length];
        if (data != null && data.length > offset) {
            System.arraycopy(data, offset, bytes, 0, Math.min(length, data.length - offset));
        }
        return bytes;
    }

    /**
     * Settings byte 0 holds the volume.
     */
    static void saveSettings() {
        writeRecord((byte) volume, 0, 0);
    }

    /**
     * Draws the image mirrored left to right.
     */
    static void drawMirrored(Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /**
     * Draws the image at x, y with a Sprite transform: 1 vertical flip, 2 mirror, 3 rotate 180,
     * 5 rotate 90, 6 rotate 270.
     */
    static void drawTransformed(Image image, int x, int y, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
