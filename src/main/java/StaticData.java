/**
 * Fills the fixed tables that no data section of "/r" holds.
 */
public final class StaticData {
    static void init() {
        // Year, month 1-12, day from 0, and two counters; year 693 makes the hero 21.
        ScriptRunner.date = new int[] {693, 1, 0, 0, 0};
    }
}
