/*
 * Exercises play at sea by sending key presses and frame steps through the harness, then checking
 * fields on the game screen, the player's Fleet, the camera and the script date. Most tests begin
 * with sailFrom, which builds one fixed starting position. Private GameScreen counters that the
 * tests cannot otherwise reach are written by reflection through set. The fight and quitToMainMenu
 * helpers replay fixed key sequences through the sea menu, so they depend on its item order and on
 * the nine-frame wait after it opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sea: sailing, the clock, ports, map objects, the other ships and the sea menu. */
public class SeaTest extends GameHarness {
    /**
     * Writes a private int field of GameScreen on the current game by name; a missing field or
     * failed write is rethrown unchecked, so the test fails at once.
     */
    private static void set(String name, int value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(game(), value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the key down for count frames, so per-frame movement can be measured: hold(-4, 20)
     * gives twenty steps.
     */
    private void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }

    /** A new game at sea with the chart paid for, calm weather, the ship at px and py, no box due. */
    private Fleet sailFrom(int px, int py) {
        newGame();
        // Marks the chart as paid, so setting sail shows no purchase prompt.
        GameCanvas.screen.item1Owned = 1;
        GameScreen g = game();
        g.loadCity(0);
        g.enterCity();
        // The four frames let entering the city finish before the ship is moved.
        frames(4);
        g.player.placeAt(px, py, 0);
        g.camera.center(px, py);
        g.player.heading = 2;
        // Setting targetHeading equal to heading stops the ship from turning in its first frames.
        g.player.targetHeading = 2;
        set("idleTimer", 100000);
        set("hourTick", 0);
        // Along with the huge idleTimer above, this keeps calm weather in place for the whole
        // test.
        g.weatherType = 0;
        return g.player;
    }

    @Test
    public void settingSailNeedsTheChartThenShowsTheSeaAtThePort() {
        toHomePort();
        setSail();
        assertTrue(game().inCity);
        // Without the chart, setting sail stops at state 127, and confirming moves on to 126.
        assertEquals(127, state());
        press(-5);
        assertEquals(126, state());
        // The send paid for by test code is credited once the result comes.
        SmsSender.firstResult = 1;
        // One frame lets the game read the result and set item1Owned.
        frames(1);
        assertEquals(1, GameCanvas.screen.item1Owned);
        press(-5);
        frames(1);
        assertEquals(16, state());
        Fleet p = game().player;
        // Positions are stored in pixels, at 16 per tile: tile 12,10 becomes 192,160.
        assertEquals(12 << 4, p.posX[0]);
        assertEquals(10 << 4, p.posY[0]);
        assertEquals(120, p.getPosition(0, 0));
        assertEquals(160, p.getPosition(0, 1));
        // The ship is drawn over the sea, and land lies to the west of the port.
        Image ship = p.sprites.getCachedImage(3 + p.shipType[0] * 5 + p.heading);
        assertEquals(pixel(ship, 17, 17), pixel(GameCanvas.buffer, 125, 165));
        assertEquals(0xff5a8c3c, pixel(GameCanvas.buffer, 12, 168));
        assertEquals(0xff285aaa, pixel(GameCanvas.buffer, 200, 100));
    }

    @Test
    public void theShipSailsWithTheArrowsUntilLandOrTheEdge() {
        Fleet p = sailFrom(12 << 4, 10 << 4);
        SeaMap camera = game().camera;
        p.delay = 1000;
        hold(-4, 20);
        // Twenty frames move the ship 40 pixels, which is two per frame.
        assertEquals((12 << 4) + 40, p.posX[0]);
        assertTrue(p.getPosition(0, 0) < 146);
        // Together with the smaller screen position, this shows that the camera scrolled to follow
        // the ship.
        assertTrue((camera.tileX << 4) - camera.offsetX > 72);
        p.heading = 6;
        p.targetHeading = 6;
        // Thirty frames back would be 60 pixels, but the ship stops at 192, where land begins.
        hold(-3, 30);
        assertEquals(12 << 4, p.posX[0]);
        assertEquals(10 << 4, p.posY[0]);
        // A turn goes one eighth a frame, the shorter way.
        hold(-1, 2);
        assertEquals(7, p.heading);
        assertEquals(12 << 4, p.posX[0]);
        // At x 1000, twenty frames only reach 1014, and the camera stays clamped at offsetX -32
        // and tileX 47.
        p.placeAt(1000, 500, 0);
        camera.center(1000, 500);
        p.heading = 2;
        p.targetHeading = 2;
        hold(-4, 20);
        assertEquals(1014, p.posX[0]);
        assertEquals(-32, camera.offsetX);
        assertEquals(64 - 17, camera.tileX);
    }

    @Test
    public void theClockCountsDaysMonthsAndYears() {
        Fleet p = sailFrom(400, 400);
        GameScreen g = game();
        int[] date = ScriptRunner.date;
        p.crew[0] = 45;
        p.food = 30;
        p.gold = 1000;
        p.deposit = 25000;
        date[0] = 700;
        date[1] = 12;
        date[2] = 29;
        // Fifty frames make one day: day 29 becomes 30, and with 45 crew in calm weather food
        // falls by 2.
        frames(50);
        assertEquals(30, date[2]);
        assertEquals(28, p.food);
        // idleTimer is raised again after setWeather, so weather 2 holds through the next day,
        // when food falls by 4.
        g.setWeather(2);
        set("idleTimer", 100000);
        g.cityView.levels[1] = 107;
        frames(50);
        assertEquals(24, p.food);
        // Day 30 of month 12 rolls over to year 701, month 1, day 0, and opens dialog 12.
        assertEquals(701, date[0]);
        assertEquals(1, date[1]);
        assertEquals(0, date[2]);
        assertEquals(104, g.cityView.levels[1]);
        assertEquals(1000 - 225, p.gold);
        // The deposit grows by 250, which is one percent of 25000.
        assertEquals(25250, p.deposit);
        assertTrue(g.dialogOpen);
        assertEquals(12, g.dialogState);
        press(-7);
        assertFalse(g.dialogOpen);
        // The food warning at exactly 2 left.
        g.weatherType = 0;
        p.food = 4;
        set("hourTick", 0);
        // One calm day takes food from 4 to 2, which opens warning dialog 10.
        frames(50);
        assertEquals(2, p.food);
        assertEquals(10, g.dialogState);
        assertTrue(g.dialogOpen);
    }

    @Test
    public void weatherClearsAndStartsAgain() {
        sailFrom(400, 400);
        GameScreen g = game();
        g.setWeather(3);
        set("idleTimer", 1);
        frames(2);
        assertEquals(0, g.weatherType);
        // Zeroing the timer each frame waits up to 300 frames for new weather, which then sets
        // idleTimer back to 300.
        for (int i = 0; i < 300 && g.weatherType == 0; i++) {
            set("idleTimer", 0);
            frames(1);
        }
        assertTrue(g.weatherType > 0);
        assertEquals(300, ((Integer) field(GameScreen.class, g, "idleTimer")).intValue());
    }

    @Test
    public void starvingCrewDieUntilTheGameIsOver() {
        Fleet p = sailFrom(400, 400);
        GameScreen g = game();
        p.food = 0;
        p.crew[0] = 3;
        // With no food, one day costs one crew member and opens dialog 11.
        frames(51);
        assertEquals(2, p.crew[0]);
        assertEquals(11, g.dialogState);
        assertTrue(g.dialogOpen);
        press(-5);
        p.crew[0] = 1;
        frames(51);
        assertEquals(0, p.crew[0]);
        // Losing the last crew member gives mode 19, and backing out of it returns to main-menu
        // state 2.
        assertEquals(19, g.mode);
        frames(10);
        press(-7);
        frames(1);
        assertEquals(2, state());
    }

    @Test
    public void aPortNearbyOffersToEnterAndWaitsAfterBack() {
        // This spot, 670,148, lies close enough to port 1 for the enter offer to appear.
        Fleet p = sailFrom((40 << 4) + 30, (8 << 4) + 20);
        GameScreen g = game();
        p.delay = 0;
        frames(1);
        assertTrue(g.dialogOpen);
        assertEquals(0, g.dialogState);
        assertEquals(1, p.destination);
        press(-7);
        assertFalse(g.dialogOpen);
        // After back, the offer stays closed for 45 frames and returns within ten more.
        frames(45);
        assertFalse(g.dialogOpen);
        frames(10);
        assertTrue(g.dialogOpen);
        press(-5);
        assertFalse(g.inCity);
        assertEquals(16, g.mode);
        assertEquals(1, g.cityView.selectedIndex);
    }

    @Test
    public void theSeaMenuOpensTheLogActionsAndSystem() {
        sailFrom(400, 400);
        GameScreen g = game();
        // Each nine-frame wait follows the menu opening, before items are chosen by up/down and
        // confirm.
        press(-6);
        assertEquals(20, g.mode);
        frames(9);
        press(-5);
        assertEquals(66, g.mode);
        press(-7);
        assertEquals(20, g.mode);
        frames(9);
        press(-2);
        press(-5);
        assertEquals(8, g.dialogState);
        assertTrue(g.dialogOpen);
        press(-7);
        frames(9);
        press(-2);
        press(-5);
        assertEquals(68, g.mode);
        press(-6);
        assertEquals(71, g.mode);
        press(-7);
        press(-2);
        press(-6);
        assertEquals(51, g.mode);
        press(-7);
        assertEquals(68, g.mode);
        press(-7);
        frames(9);
        press(-1);
        press(-5);
        assertEquals(69, g.mode);
        press(-5);
        assertEquals(8, state());
    }

    @Test
    public void theSeaMenuClosesAndQuitsToTheMainMenu() {
        sailFrom(400, 400);
        GameScreen g = game();
        press(-6);
        frames(9);
        press(-7);
        frames(10);
        assertEquals(16, g.mode);
        quitToMainMenu();
    }

    /** The sea menu's system option asks, then quits to the main menu. */
    private void quitToMainMenu() {
        // Up then confirm twice reaches dialog 7, and confirming that quits.
        press(-6);
        frames(9);
        press(-1);
        press(-5);
        press(-1);
        press(-5);
        assertEquals(7, game().dialogState);
        press(-5);
        assertEquals(2, state());
    }

    /** Beside ship, opens the sea menu's nearby ships (mode 67) and fights the first. */
    private void fight(Fleet p, int ship) {
        // Parks the player 40 pixels right of and below the target, then waits three frames so
        // that ship is listed as nearby.
        p.placeAt(p.posX[ship] + 40, p.posY[ship] + 40, 0);
        game().camera.center(p.posX[0], p.posY[0]);
        frames(3);
        press(-6);
        frames(9);
        press(-2);
        press(-5);
        assertEquals(67, game().mode);
        press(-5);
    }

    @Test
    public void shipsInSightCanBeFoughtAndBeaten() {
        Fleet p = sailFrom(0, 0);
        p.hull[0] = 100;
        p.firepower[0] = 20;
        // With firepower 20, ship 1 is sunk at a cost of 20 hull.
        fight(p, 1);
        assertEquals(0, p.shipActive[1]);
        assertEquals(80, p.hull[0]);
        assertEquals(12, game().dialogState);
        assertEquals(16, game().mode);
        press(-7);
        // Out-gunned: the fleet breaks off with 1 hull and a quarter of its crew lost.
        p.hull[0] = 100;
        p.crew[0] = 20;
        fight(p, 2);
        // Against ship 2 the player ends with 1 hull and 15 of 20 crew, while the enemy is left at
        // 50 hull.
        assertEquals(1, p.hull[0]);
        assertEquals(15, p.crew[0]);
        assertEquals(50, p.hull[2]);
        assertEquals(1, p.shipActive[2]);
        assertEquals(8, game().dialogState);
        // Quit to the main menu; a new game puts the beaten ship back afloat.
        press(-7);
        frames(3);
        quitToMainMenu();
        // From the main menu, down then confirm starts a new game, which restores ship 1 and ship
        // 2's full hull.
        press(-3);
        press(-5);
        frames(2);
        assertEquals(16, state());
        assertEquals(1, p.shipActive[1]);
        assertEquals(p.maxHull[2], p.hull[2]);
    }

    @Test
    public void otherShipsFollowTheirRoutes() {
        Fleet p = sailFrom(400, 400);
        int x = p.posX[1];
        frames(10);
        // Ship 1 moves one pixel per frame along its route.
        assertEquals(x + 10, p.posX[1]);
    }
}
