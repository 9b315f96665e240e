/*
 * Plays the port through the harness's key presses and frame steps, reading the game's fields
 * directly or by reflection to check the outcome. Each test starts from a new game's home port
 * card view, moves the card cursor with openSlot, and feeds keys through keys, which settles
 * before every press so that none lands while a talk line or closing box is still running. Some
 * tests write gold, food or hull straight into the Fleet to reach a limit in one step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The port: the card view and every building, played with keys from a new game in the home port
 * (扬州: guild, tavern, market, bank, harbour, shipyard, port menu, info menu).
 */
public class PortTest extends GameHarness {
    /** Runs frames until the mode takes keys: three updates with no talk line or closing box. */
    private void settle() {
        // Counts consecutive quiet frames, needing four in a row; the 300-frame cap ends the wait
        // even if the game never goes quiet.
        for (int quiet = 0, i = 0; quiet < 4 && i < 300; i++) {
            frames(1);
            GameScreen s = game();
            // A frame is busy in mode 48, or while a dialog is open in dialog state 12 or mode 41;
            // any busy frame resets the count to zero.
            quiet = s.mode == 48 || s.dialogOpen && (s.dialogState == 12 || s.mode == 41) ? 0 : quiet + 1;
        }
    }

    /**
     * Settles before each key rather than once, because one key can start a line or box that must
     * finish before the next is taken.
     */
    private void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            settle();
            press(keys[i]);
        }
    }

    /**
     * Settling first means the mode read is the one the last key led to, not a passing one.
     */
    private int mode() {
        settle();
        return game().mode;
    }

    /** Holds an arrow down; the amount panels step once a frame while it is held. */
    private void hold(int key, int count) {
        // Settles first, then holds the key down for count frames so the amount panel steps once
        // per frame.
        settle();
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Moves the port view's cursor to slot and opens that card. */
    private void openSlot(int slot) {
        TradePanel port = game().cityView;
        while (port.selectedSlot != slot) {
            // -4 moves the cursor one slot up and -3 one slot down, so the loop walks step by step
            // until it reaches the slot.
            keys(port.selectedSlot < slot ? -4 : -3);
        }
        keys(-5);
    }

    private static String title() {
        // Reads the private messageTitle by reflection and compares it as a String.
        return field(GameScreen.class, game(), "messageTitle").toString();
    }

    private static Fleet player() {
        return game().player;
    }

    @Test
    public void cardViewMovesOverTheCardsOpensOneAndComesBackToIt() {
        toHomePort();
        assertEquals(16, game().mode);
        assertFalse(game().inCity);
        assertEquals(3000, player().gold);
        assertEquals(20, player().crew[0]);
        assertEquals(100, player().hull[0]);
        TradePanel port = game().cityView;
        // At slot 0, -3 leaves the cursor where it is.
        keys(-3);
        assertEquals(0, port.selectedSlot);
        for (int slot = 1; slot < 8; slot++) {
            keys(-4);
            assertEquals(slot, port.selectedSlot);
        }
        // At slot 7, one more -4 also leaves the cursor in place.
        keys(-4);
        assertEquals(7, port.selectedSlot);
        // Five steps down from slot 7 reach slot 2, which opens as mode 34.
        keys(-3, -3, -3, -3, -3, -5);
        assertEquals(34, mode());
        keys(-7);
        assertEquals(16, game().mode);
        assertEquals(2, port.selectedSlot);
        // Going back keeps the cursor on the card that was opened, and the port's scene id stays
        // the selected city.
        assertEquals(port.getSceneId(), game().selectedCity);
    }

    @Test
    public void tavernHiresCrewByNumberEntryWithinGoldAndBerths() {
        toHomePort();
        openSlot(1);
        assertEquals(32, mode());
        keys(-4, -5);
        assertEquals(41, game().mode);
        // '*' erases the last digit entered.
        keys(53, 54, 42, -6);
        assertEquals(32, game().mode);
        assertEquals(25, player().crew[0]);
        assertEquals(2950, player().gold);
        // Asking for 99 crew is refused with message 13, and the crew count stays the same.
        keys(-5, 57, 57, -6);
        assertEquals(game().messages.getLine(13), title());
        assertEquals(25, player().crew[0]);
        player().gold = 40;
        // '*' deletes the digits; 5 crew at 10 cost more than 40.
        keys(42, 42, 42, 53, -6);
        assertEquals(game().messages.getLine(8), title());
        // Four crew at 10 cost exactly the 40 left, so crew reaches 29 and gold 0.
        keys(42, 42, 52, -6);
        assertEquals(29, player().crew[0]);
        assertEquals(0, player().gold);
    }

    @Test
    public void innRestsAndLeaves() {
        toHomePort();
        // Switches to city 1 before opening slot 2, which there opens mode 33.
        game().loadCity(1);
        openSlot(2);
        assertEquals(33, mode());
        keys(-5);
        assertEquals(48, game().mode);
        keys(-4, -5);
        assertEquals(16, game().mode);
        assertEquals(2, game().cityView.selectedSlot);
    }

    @Test
    public void marketBuysWithinGoldAndSellsWhatIsHeld() {
        toHomePort();
        TradePanel port = game().cityView;
        openSlot(2);
        keys(-5);
        assertEquals(39, game().mode);
        // The home port's commerce gives four rows: salt, silk, herbs, tea.
        keys(-2, -2, -2, -2);
        assertEquals(3, port.cursor);
        keys(-1, -1, -5);
        assertEquals(80, game().mode);
        // Sixty held frames stop at 37, the most whose cost fits in the 3000 gold: 37 at 81 each
        // is 2997, leaving 3.
        hold(-4, 60);
        assertEquals(37, port.amount);
        keys(-5);
        assertEquals(39, game().mode);
        assertEquals(3000 - 37 * 81, player().gold);
        assertEquals(37, player().getCapacity(0));
        // The purchase moves the price level of goods 0 from 100 to 101.
        assertEquals(101, port.levels[0]);
        keys(-7, -4, -5, -5);
        assertEquals(80, game().mode);
        hold(-4, 60);
        assertEquals(37, port.amount);
        keys(-5);
        // Silk is made here, so it sells at half price.
        assertEquals(3 + 37 * 41, player().gold);
        assertEquals(0, player().getCapacity(0));
        assertEquals(100, port.levels[0]);
        // Silk is goods 0: back in the card view, the merchant's line.
        keys(-7, -7);
        assertEquals(16, mode());
        assertEquals(sceneLine(10), field(GameScreen.class, game(), "talkText"));
        assertEquals(9, field(GameScreen.class, game(), "portraitIndex"));
    }

    @Test
    public void marketRefusesAFifthKindAndKeepsThePriceLevelWithin70To130() {
        toHomePort();
        TradePanel port = game().cityView;
        for (int goods = 4; goods < 8; goods++) {
            // Loads goods 4 to 7 into the hold, so four kinds are already carried.
            player().canAdd(goods, 1);
        }
        port.levels[0] = 130;
        openSlot(2);
        // The purchase of a fifth kind is refused with this title, and neither gold nor the hold
        // changes.
        keys(-5, -5, -4, -5);
        assertEquals("\u53ea\u80fd\u88c5\u56db\u79cd\u8d27\u7269", title());
        assertEquals(3000, player().gold);
        assertEquals(0, player().getCapacity(3));
        // Dropping one goods 7 frees a kind, so the same purchase goes through.
        player().removeItem(7, 1);
        keys(-5, -5);
        assertEquals(1, player().getCapacity(3));
        // Buying at level 130 leaves it at 130, and selling at 70 later leaves it at 70, so the
        // level stays within 70 to 130.
        assertEquals(130, port.levels[0]);
        port.levels[0] = 70;
        keys(-7, -4, -5, -2, -2, -2, -5, -4, -5);
        assertEquals(0, player().getCapacity(3));
        assertEquals(70, port.levels[0]);
    }

    @Test
    public void bankMovesMoneyInUnitsOf10000WithinEachBalance() {
        toHomePort();
        player().gold = 25000;
        openSlot(3);
        assertEquals(36, mode());
        keys(-5);
        assertEquals(87, game().mode);
        // Three -4 presses pick an amount that moves 20000 of the 25000 into the deposit, leaving
        // 5000 in hand.
        keys(-4, -4, -4, -5);
        assertEquals(5000, player().gold);
        assertEquals(20000, player().deposit);
        keys(-4, -5, -4, -4, -4, -5);
        assertEquals(25000, player().gold);
        assertEquals(0, player().deposit);
        // This sequence ends in mode 86, where the next confirm checks gold against the price.
        keys(-4, -5, -4, -4);
        assertEquals(86, game().mode);
        player().gold = 15000;
        keys(-5);
        // With 15000 gold the confirm is refused with this title; -3 and confirm then spend 10000,
        // which the port's stat 2 records.
        assertEquals("\u60a8\u7684\u94b1\u4e0d\u591f", title());
        keys(-3, -5);
        assertEquals(5000, player().gold);
        assertEquals(10000, game().cityView.stats[2]);
    }

    @Test
    public void harbourSellsFoodBy5By10FillOrTypedWithinGoldAndSpace() {
        toHomePort();
        openSlot(4);
        assertEquals(37, mode());
        keys(-4, -5);
        assertEquals(57, game().mode);
        // Buying 5 food costs 25 gold, so food costs 5 each; 50 food becomes 55.
        keys(-5, -5);
        assertEquals(55, player().food);
        assertEquals(2975, player().gold);
        // Filling tops the hold up to 200: 145 more food at 5 each costs 725, and free capacity
        // drops to zero.
        keys(-4, -4, -5, -5);
        assertEquals(200, player().food);
        assertEquals(0, player().freeCapacity());
        assertEquals(2975 - 145 * 5, player().gold);
        // With a full hold a further purchase shows message 9.
        keys(-4, -5, -5);
        assertEquals(game().messages.getLine(9), title());
        player().food = 190;
        player().gold = 20;
        // With 20 gold, typing 5 asks for 25 gold and is refused with message 8; typing 4 costs
        // exactly 20.
        keys(-5, -4, -4, -5, 53, -6);
        assertEquals(game().messages.getLine(8), title());
        keys(42, 42, 52, -6);
        assertEquals(57, game().mode);
        assertEquals(194, player().food);
        assertEquals(0, player().gold);
    }

    @Test
    public void shipyardUpgradesWithinHalfTheCapAndRepairsLostHull() {
        toHomePort();
        openSlot(5);
        assertEquals(81, mode());
        keys(-5, -5);
        assertEquals(85, game().mode);
        TradePanel port = game().cityView;
        // Held for 60 frames, the upgrade amount stops at 50; 50 at 220 each costs more than the
        // 3000 on hand, so confirming is refused.
        hold(-4, 60);
        assertEquals(50, port.amount);
        keys(-5);
        assertEquals("\u60a8\u7684\u94b1\u4e0d\u591f", title());
        // Stepping back down 45 frames leaves 5, costing 1100, so gold drops to 1900 and max hull
        // rises from 100 to 105.
        hold(-3, 45);
        keys(-5);
        assertEquals(82, game().mode);
        assertEquals(5, player().hullBonus);
        assertEquals(105, player().maxHull[0]);
        assertEquals(3000 - 5 * 220, player().gold);
        keys(-7, -4, -5);
        // The repair fills the 5 hull points the upgrade added, at 11 each, which costs 55.
        assertEquals(105, player().hull[0]);
        assertEquals(1900 - 5 * 11, player().gold);
        keys(-5);
        // With the hull full, a repair shows this title.
        assertEquals("\u8239\u6ca1\u4e8b", title());
        // Repairing from 5 to 105 hull would cost 1100, more than the 100 gold set here, so the
        // hull stays at 5.
        player().hull[0] = 5;
        player().gold = 100;
        keys(-5);
        assertEquals("\u60a8\u7684\u94b1\u4e0d\u591f", title());
        assertEquals(5, player().hull[0]);
    }

    @Test
    public void portMenuLeavesOpensSettingsAndAsksBeforeQuitting() {
        toHomePort();
        openSlot(6);
        assertEquals(20, mode());
        // Two -4 presses and a confirm switch the front end to state 3, and -6 returns it to state
        // 16.
        keys(-4, -4, -5);
        assertEquals(3, state());
        keys(-6);
        assertEquals(16, state());
        keys(-4, -5);
        assertTrue(game().dialogOpen);
        // Back closes the question box without quitting and returns to the port menu; confirm from
        // there returns to the card view on slot 6.
        keys(-7);
        assertEquals(20, game().mode);
        keys(-5);
        assertEquals(16, game().mode);
        assertEquals(6, game().cityView.selectedSlot);
        openSlot(6);
        // -3 and two confirms leave the game for front-end state 2.
        keys(-3, -5, -5);
        assertEquals(2, state());
    }

    @Test
    public void infoMenuOpensEachScreenAndComesBack() {
        toHomePort();
        openSlot(7);
        assertEquals(55, mode());
        int[] screens = {51, 50, 53, 54, 52};
        for (int option = 1; option <= 5; option++) {
            // Presses -4 option times before confirming, and expects screens[option - 1] each
            // time, with back returning to mode 55.
            for (int i = 0; i < option; i++) {
                keys(-4);
            }
            keys(-5);
            assertEquals(screens[option - 1], game().mode);
            keys(-7);
            assertEquals(55, game().mode);
        }
        keys(-7);
        assertEquals(16, game().mode);
        assertEquals(7, game().cityView.selectedSlot);
    }

    @Test
    public void savingNeedsAnOpenedSlotAndContinueLoadsItBackIntoThatPort() {
        toHomePort();
        game().loadCity(2);
        Fleet p = player();
        p.gold = 1234;
        p.deposit = 50000;
        p.crew[0] = 31;
        p.crewBonus = 3;
        // Recalculates the crew limit after raising the bonus; the loaded game expects maxCrew 43.
        p.recalc();
        p.canAdd(4, 12);
        p.rank = 2;
        p.score = 400;
        Fleet.discovered[5] = 1;
        Fleet.rumorFlags[3] = 1;
        ScriptRunner.date[1] = 5;
        openSlot(6);
        keys(-4, -5);
        assertEquals(8, state());
        keys(-5);
        assertEquals(127, state());
        keys(-5);
        // Sets the result SmsSender reports first, then runs one frame before the key that
        // finishes saving.
        SmsSender.firstResult = 1;
        frames(1);
        keys(-5);
        assertEquals(8, state());
        keys(-5);
        assertEquals(16, state());
        // Bit 0 of record 609 reads 1 once the save is done.
        assertEquals(1, GameCanvas.readRecordBit(609, 0));
        // Changes each saved value so that the asserts below can only pass if continue restores
        // them.
        p.gold = 1;
        p.removeItem(4, 12);
        p.rank = 0;
        Fleet.discovered[5] = 0;
        Fleet.rumorFlags[3] = 0;
        ScriptRunner.date[1] = 9;
        openSlot(6);
        keys(-3, -5, -5);
        assertEquals(2, state());
        keys(-5);
        assertEquals(8, state());
        keys(-5);
        frames(2);
        // After continuing, the port reopens on city 2 with each saved value back, including the
        // shared Fleet and ScriptRunner arrays.
        assertEquals(16, state());
        assertEquals(16, game().mode);
        assertEquals(2, game().cityView.selectedIndex);
        assertEquals(1234, p.gold);
        assertEquals(50000, p.deposit);
        assertEquals(31, p.crew[0]);
        assertEquals(43, p.maxCrew[0]);
        assertEquals(12, p.getCapacity(4));
        assertEquals(2, p.rank);
        assertEquals(400, p.score);
        assertEquals(1, Fleet.discovered[5]);
        assertEquals(1, Fleet.rumorFlags[3]);
        assertEquals(5, ScriptRunner.date[1]);
    }
}
