import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The runner's own rules, on small programs with no game behind them.
 */
public class ScriptRunnerTest {
    private final int[] commands = new int[4];

    /** A runner over the given nodes of {op, a, b} instructions, commands bound as array 3. */
    private ScriptRunner load(int[][]... nodes) {
        int total = 0;
        short[] offsets = new short[nodes.length + 1];
        for (int n = 0; n < nodes.length; n++) {
            total += nodes[n].length;
            offsets[n + 1] = (short) total;
        }
        byte[][] columns = new byte[3][total + 1];
        int i = 0;
        for (int[][] node : nodes) {
            for (int[] instruction : node) {
                for (int c = 0; c < 3; c++) {
                    columns[c][i] = (byte) instruction[c];
                }
                i++;
            }
        }
        ScriptRunner runner = new ScriptRunner(null);
        runner.load(nodes.length, offsets, columns[0], columns[1], columns[2]);
        runner.bindArray(3, commands);
        return runner;
    }

    @Test
    public void setAddAndBranchOnArrayEntriesWithinTheNode() {
        // Entry 0x30 is commands[0]. IF skips the next instruction unless the entry equals b.
        ScriptRunner runner = load(new int[][] {{1, 0x31, 9}},
                new int[][] {{1, 0x30, 5}, {2, 0x30, 2}, {3, 0x30, 7}, {4, 6, 0}, {1, 0x31, 1},
                    {0, 0, 0}, {3, 0x30, 8}, {1, 0x32, 1}, {1, 0x33, 4}, {0, 0, 0}, {1, 0x31, 3}},
                new int[][] {{1, 0x32, 9}});
        runner.setNode(1);
        runner.run();
        assertArrayEquals(new int[] {7, 0, 0, 4}, commands);
        // A node without END stops at its last instruction, not in the next node.
        runner.setNode(0);
        runner.run();
        assertArrayEquals(new int[] {7, 9, 0, 4}, commands);
        // Array 1 is Fleet.rumorFlags as it is at the time. Before setNode nothing runs.
        Fleet.rumorFlags = new int[3];
        runner = load(new int[][] {{1, 0x12, 1}});
        runner.run();
        assertArrayEquals(new int[3], Fleet.rumorFlags);
        runner.setNode(0);
        runner.run();
        assertArrayEquals(new int[] {0, 0, 1}, Fleet.rumorFlags);
        assertEquals(1, runner.getVar(1, 2));
    }

    @Test
    public void waitStopsUntilTheNextRunAndSetNodeStartsOver() {
        ScriptRunner runner = load(new int[][] {{1, 0x30, 1}, {5, 0, 0}, {2, 0x30, 1}, {0, 0, 0}});
        runner.setNode(0);
        runner.run();
        assertEquals(1, commands[0]);
        runner.run();
        assertEquals(2, commands[0]);
        runner.run();
        assertEquals(2, commands[0]);
        runner.setNode(0);
        runner.run();
        assertEquals(1, commands[0]);
        runner.setVar(3, 0, 5);
        runner.run();
        assertEquals(6, commands[0]);
    }
}
