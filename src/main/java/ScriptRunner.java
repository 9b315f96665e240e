/**
 * A small script interpreter. A program is a list of nodes; node n runs instructions offsets[n]
 * up to offsets[n + 1] - 1, and instruction i is (ops[i], a[i], b[i]). setNode starts a node and
 * run carries it on until it ends or waits; a later run goes on from there.
 *
 * Scripts read and write int arrays by number: 1 Fleet.rumorFlags, 3 GameScreen.commands, 4
 * extraCommands, 5 Fleet.mapData, 6 the mode 72 menu (bindArray binds 3 to 6). An entry is named
 * by one byte, array * 16 + index. GOTO counts from the node's first instruction, and the newsTexts
 * and actionNames line numbers are unsigned (0 to 255).
 *
 * <pre>
 *  op  name      a, b
 *   0  END               the node ends
 *   1  SET       v, n    entry v = n
 *   2  ADD       v, n    entry v += n
 *   3  IF        v, n    unless entry v == n, the next instruction is skipped
 *   4  GOTO      t       goes on at instruction t of the node
 *   5  WAIT              stops here; the next run goes on after it (the mode 72 choice runs it)
 *   6  MODE      m       game.setMode(m)
 *   7  DIALOG    l, k    a message box of newsTexts lines l and k that closes by itself (state 12)
 *   8  TALK      l, p    game.startTalkText(newsTexts line l, portrait p)
 *   9  SCENE     s, c    game.startScene(s, c): scene s over the background of city scene c
 *  10  CAPTION   s       game.showCaption(s)
 *  11  VOYAGE    l, k    game.startVoyage(l, k, k + 1): the mode 72 menu of actionNames lines
 *  12  DISCOVER  i       game.discoverItem(i)
 *  13  WEATHER   w       game.setWeather(w)
 *  14  CITY      c       game.loadCity(c)
 * </pre>
 */
public final class ScriptRunner {
    /**
     * Year, month 1-12, day counted from 0, and two counters; the year rollover advances date[4].
     */
    static int[] date;
    GameScreen game;
    private short[] offsets;
    private byte[] ops;
    private byte[] a;
    private byte[] b;
    private int[][] arrays = new int[7][];
    /**
     * The running node's first instruction, the next one and the node's end; next == end when no
     * node is running.
     */
    private int first;
    private int next;
    private int end;

    public ScriptRunner(GameScreen owner) {
        this.game = owner;
    }

    final void load(int count, short[] offsets, byte[] ops, byte[] a, byte[] b) {
        this.offsets = offsets;
        this.ops = ops;
        this.a = a;
        this.b = b;
    }

    final void bindArray(int k, int[] array) {
        this.arrays[k] = array;
    }

    /**
     * Array 1 is looked up each time: Fleet.loadEvents allocates it after mapLoader is made.
     */
    private int[] array(int k) {
        return k == 1 ? Fleet.rumorFlags : this.arrays[k];
    }

    final int getVar(int k, int i) {
        return this.array(k)[i];
    }

    final void setVar(int k, int i, int value) {
        this.array(k)[i] = value;
    }

    final void setNode(int node) {
        this.first = this.offsets[node];
        this.next = this.first;
        this.end = this.offsets[node + 1];
    }

    final void run() {
        while (this.next < this.end) {
            // next moves on first, so a call that starts another node (loadCity) is not undone.
            int i = this.next++;
            int x = this.a[i];
            int y = this.b[i];
            switch (this.ops[i]) {
                case 0:
                    this.next = this.end;
                    break;
                case 1:
                    this.setVar(x >> 4, x & 15, y);
                    break;
                case 2:
                    this.setVar(x >> 4, x & 15, this.getVar(x >> 4, x & 15) + y);
                    break;
                case 3:
                    if (this.getVar(x >> 4, x & 15) != y) {
                        ++this.next;
                    }
                    break;
                case 4:
                    this.next = this.first + x;
                    break;
                case 5:
                    return;
                case 6:
                    this.game.setMode(x);
                    break;
                case 7:
                    this.game.dialogState = 12;
                    this.game.showDialog(this.game.newsTexts.getLine(x & 255),
                            this.game.newsTexts.getLine(y & 255));
                    break;
                case 8:
                    this.game.startTalkText(this.game.newsTexts.getLine(x & 255), y);
                    break;
                case 9:
                    this.game.startScene(x, y);
                    break;
                case 10:
                    this.game.showCaption(x);
                    break;
                case 11:
                    this.game.startVoyage(x & 255, y & 255, (y & 255) + 1);
                    break;
                case 12:
                    this.game.discoverItem(x);
                    break;
                case 13:
                    this.game.setWeather(x);
                    break;
                case 14:
                    this.game.loadCity(x);
                    break;
                default:
                    break;
            }
        }
    }
}
