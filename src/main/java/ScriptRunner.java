/**
 * A small script interpreter.
 */
public final class ScriptRunner {
    static int[] date;
    GameScreen game;

    public ScriptRunner(GameScreen owner) {
        this.game = owner;
    }

    final void load(int count, short[] offsets, byte[] ops, byte[] a, byte[] b) {
    }

    final void bindArray(int k, int[] array) {
    }

    final int getVar(int k, int i) {
        return 0;
    }

    final void setVar(int k, int i, int value) {
    }

    final void setNode(int node) {
    }

    final void setState(int node) {
    }

    final void run() {
    }
}
