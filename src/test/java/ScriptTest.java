import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game's scripts, played through the program: the opening, the tavern's news, the guild, an
 * item found at sea, promotion and the log.
 */
public class ScriptTest extends GameHarness {
    private Object value(String name) {
        return field(GameScreen.class, game(), name);
    }

    /** Presses the key once the mode takes keys (three frames after a mode change). */
    private void key(int key) {
        frames(3);
        press(key);
    }

    /** From the home port: the harbour, then out to sea (the chart bought by test code). */
    private void toSea() {
        GameCanvas.screen.item1Owned = 1;
        setSail();
    }

    @Test
    public void newGameOpensTheHomePortAndPlaysTheOpening() {
        newGame();
        GameScreen game = game();
        assertEquals(24, game.mode);
        assertEquals(0, game.cityView.selectedIndex);
        assertEquals(1, game.extraCommands[3]);
        assertEquals(1, value("speakerId"));
        assertTrue(((String) value("talkText")).startsWith(game.characterNames.getLine(1) + "\uff1a"));
        // Back skips only once a page is shown; confirm pages on to the hero's line, below.
        key(-7);
        assertEquals(24, game.mode);
        while (((Integer) value("segmentLine")).intValue() == 0) {
            pressWhenShown(-5);
        }
        assertEquals(0, value("speakerId"));
        assertEquals(0, value("speakerSide"));
        assertTrue(((String) value("talkText")).startsWith(game.characterNames.getLine(0) + "\uff1a"));
        pressWhenShown(-7);
        assertEquals(16, game.mode);
        assertFalse(game.inCity);
        assertEquals(0, game.cityView.selectedIndex);
    }

    @Test
    public void tavernNewsTellsARumorThatTheRumorScreensList() {
        toHomePort();
        GameScreen game = game();
        openCard(2);
        frames(30);
        assertEquals(32, game.mode);
        int gold = game.player.gold;
        int price = game.cityView.getStat(0, 0) * 2 / 128;
        key(-5);
        assertTrue(value("messageTitle").toString().indexOf(String.valueOf(price)) > 0);
        key(-5);
        frames(1);
        assertEquals(gold - price, game.player.gold);
        assertEquals(1, Fleet.rumorFlags[0]);
        assertEquals(sceneLine(28), value("talkText"));
        // Yangzhou's tavern tells of items 0 and 2, then has no more news.
        for (int i = 0; i < 2; i++) {
            frames(30);
            key(-5);
            key(-5);
            frames(1);
        }
        assertEquals(sceneLine(9), value("talkText"));
        assertEquals("[1, 0, 1, 0, 0, 0, 0, 0]", java.util.Arrays.toString(Fleet.rumorFlags));
        frames(30);
        // News bought halves the crew's price: 4 hired for 20.
        assertTrue(game.discounted);
        gold = game.player.gold;
        key(-4);
        key(-5);
        key(52);
        key(-6);
        assertEquals(24, game.player.crew[0]);
        assertEquals(gold - 20, game.player.gold);
        key(-3);
        // Too little gold: the not-enough-money box, and no news.
        game.player.gold = price - 1;
        key(-5);
        key(-5);
        assertEquals(2, game.dialogState);
        assertEquals(game.messages.getLine(8), value("messageTitle").toString());
        assertEquals(price - 1, game.player.gold);
        key(-5);
        key(-7);
        // The info card's rumors (mode 53) list items 0 and 2; confirm shows the rumor (mode 56).
        openCard(22);
        for (int i = 0; i < 3; i++) {
            key(-4);
        }
        key(-5);
        assertEquals(53, game.mode);
        assertEquals("\u0000\u0002", game.itemIds.toString());
        key(-2);
        key(-5);
        assertEquals(56, game.mode);
        assertEquals(2, value("selectedNews"));
    }

    @Test
    public void cardOneOpensTheGuildWhereTheCityHasOne() {
        toHomePort();
        GameScreen game = game();
        openCard(1);
        assertEquals(38, game.mode);
        int[] opens = {84, 86, 87, 88};
        for (int option = 0; option < 4; option++) {
            key(-5);
            assertEquals(opens[option], game.mode);
            key(-7);
            assertEquals(38, game.mode);
            key(-4);
        }
        // Mingzhou (city 1) has none: a box says so and closes by itself.
        game.loadCity(1);
        frames(3);
        openCard(1);
        assertEquals(16, game.mode);
        assertTrue(game.dialogOpen);
        assertEquals(sceneLine(8), value("messageTitle").toString());
        frames(40);
        assertFalse(game.dialogOpen);
    }

    @Test
    public void anItemFoundAtSeaIsTakenOrLeft() {
        toHomePort();
        GameScreen game = game();
        toSea();
        assertTrue(game.inCity);
        // On item 3's map object (tile 44, 40) the investigate box opens; confirm runs node 31.
        game.player.placeAt((44 << 4) + 20, 40 << 4, 0);
        game.camera.center((44 << 4) + 20, 40 << 4);
        frames(60);
        assertEquals(9, game.dialogState);
        assertEquals(3, game.player.discovery);
        // Its mark is drawn where it lies on the map.
        SeaMap camera = game.camera;
        assertEquals(pixel(game.imageBank.getCachedImage(166), 6, 6), pixel(GameCanvas.buffer,
                (44 << 4) + camera.offsetX - (camera.tileX << 4), (40 << 4) + camera.offsetY - (camera.tileY << 4)));
        // Back closes the box until the delay has run out.
        key(-7);
        assertEquals(49, game.player.delay);
        assertFalse(game.dialogOpen);
        frames(60);
        assertTrue(game.dialogOpen);
        key(-5);
        assertEquals(72, game.mode);
        // A beast's menu: catch it, put it back, sail on (actionNames 0, 3, 4). Option 1 leaves it.
        assertEquals(0, game.mapLoader.getVar(6, 8));
        assertEquals(3, game.mapLoader.getVar(6, 9));
        key(-2);
        key(-5);
        assertEquals(16, game.mode);
        assertEquals(0, Fleet.discovered[3]);
        frames(60);
        key(-5);
        key(-5);
        assertEquals(73, game.mode);
        assertEquals(1, Fleet.discovered[3]);
        assertEquals(2, game.extraCommands[3]);
        frames(40);
        assertEquals(16, game.mode);
        // Found, it opens no box again.
        frames(60);
        assertFalse(game.dialogOpen);
        // Home: the catalogue (mode 54) shows it on its tab, 1, and the guild's report list has it.
        game.loadCity(0);
        openCard(22);
        for (int i = 0; i < 4; i++) {
            key(-4);
        }
        key(-5);
        assertEquals(54, game.mode);
        key(-4);
        assertEquals(3, value("selectedIndex"));
        key(-7);
        key(-7);
        openCard(1);
        key(-5);
        assertEquals(84, game.mode);
        assertEquals("\u0003", game.itemIds.toString());
    }

    @Test
    public void reportingPastTheThresholdRaisesTheRankWithACaption() {
        toHomePort();
        GameScreen game = game();
        // Items 0 (merit 60) and 1 (merit 80) found; reporting the last stays under 100, and the
        // cursor comes back onto the shortened list.
        Fleet.discovered[0] = Fleet.discovered[1] = 1;
        Fleet.newDiscoveries[0] = Fleet.newDiscoveries[1] = 1;
        openCard(1);
        key(-5);
        key(-2);
        key(-5);
        assertEquals(0, game.player.rank);
        assertEquals(0, Fleet.newDiscoveries[1]);
        assertEquals(Fleet.meritValue[1], game.player.score);
        frames(30);
        key(-5);
        assertEquals(1, game.player.rank);
        assertEquals(Fleet.meritValue[0] + Fleet.meritValue[1], game.player.score);
        assertEquals(65, game.mode);
        assertEquals(sceneLine(1), value("talkText"));
        assertEquals(2, game.extraCommands[3]);
        frames(60);
        assertEquals(16, game.mode);
        openCard(22);
        key(-4);
        key(-4);
        key(-5);
        assertEquals(50, game.mode);
        assertEquals("\u6821\u5c09", game.messages.getLine(45 + game.player.rank));
    }

    @Test
    public void theSeaMenusLogListsTheEntriesTwelveLinesAPage() {
        toHomePort();
        GameScreen game = game();
        toSea();
        // A game played on to the last rank has all nine entries.
        game.extraCommands[3] = 9;
        key(-6);
        frames(9);
        key(-5);
        assertEquals(66, game.mode);
        FrontEnd screen = GameCanvas.screen;
        assertTrue(screen.pageCount > 1);
        assertEquals((screen.itemTotal + 11) / 12, screen.pageCount);
        for (int page = 0; page < screen.pageCount; page++) {
            key(-4);
        }
        assertEquals(screen.pageCount - 1, screen.currentPage);
        key(-3);
        assertEquals(screen.pageCount - 2, screen.currentPage);
        key(-7);
        assertEquals(20, game.mode);
    }

    @Test
    public void settingSailFromMingzhouStartsTheWind() {
        toHomePort();
        GameScreen game = game();
        game.loadCity(1);
        toSea();
        frames(1);
        assertEquals(1, game.weatherType);
    }
}
