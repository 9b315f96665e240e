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

    /** Runs frames until the talk box has shown its rows, then presses the key. */
    private void pressWhenShown(int key) {
        for (int i = 0; i < 60 && !((Boolean) value("lineDone")).booleanValue(); i++) {
            frames(1);
        }
        press(key);
    }

    /** From the main menu: a new game, the opening skipped, the home port's card view. */
    private void toHomePort() {
        newGame();
        pressWhenShown(-7);
    }

    /** The first line of a newsTexts scene. */
    private String sceneLine(int scene) {
        return game().newsTexts.getLine(((short[]) value("lineStart"))[scene]);
    }

    /** Presses the key once the mode takes keys (three frames after a mode change). */
    private void key(int key) {
        frames(3);
        press(key);
    }

    /** Moves the port's card cursor onto the card and opens it. */
    private void openCard(int card) {
        assertEquals(16, game().mode);
        TradePanel panel = game().cityView;
        int slot = 0;
        while (panel.cardIdAt(slot) != card) {
            slot++;
        }
        frames(3);
        while (panel.selectedSlot != slot) {
            press(panel.selectedSlot < slot ? -4 : -3);
        }
        press(-5);
    }

    /** From the home port: the harbour, then out to sea (the chart bought by test code). */
    private void toSea() {
        GameCanvas.screen.item1Owned = 1;
        openCard(8);
        frames(40);
        press(-5);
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
        game.player.placeAt(44 << 4, 40 << 4, 0);
        frames(60);
        assertEquals(9, game.dialogState);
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
        // Items 0 (merit 60) and 3 (merit 120) found; the first report stays under 100.
        Fleet.discovered[0] = Fleet.discovered[3] = 1;
        Fleet.newDiscoveries[0] = Fleet.newDiscoveries[3] = 1;
        openCard(1);
        key(-5);
        key(-5);
        assertEquals(0, game.player.rank);
        frames(30);
        key(-5);
        assertEquals(1, game.player.rank);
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
        GameScreen2 screen = GameCanvas.screen;
        assertTrue(screen.pageCount >= 3);
        assertEquals((screen.itemTotal + 11) / 12, screen.pageCount);
        key(-4);
        key(-4);
        assertEquals(2, screen.currentPage);
        key(-3);
        assertEquals(1, screen.currentPage);
        key(-7);
        assertEquals(20, game.mode);
    }

    @Test
    public void cityScriptsAnswerTheOtherCommands() {
        toHomePort();
        GameScreen game = game();
        // Goods 0 sold (command 1): back in the card view, the merchant's line.
        game.commands[0] = 1;
        game.mapLoader.setNode(1);
        frames(1);
        assertEquals(48, game.mode);
        assertEquals(sceneLine(10), value("talkText"));
        assertEquals(9, value("portraitIndex"));
        frames(30);
        // Arriving (0) and the shipyard (7) do nothing; setting sail from Mingzhou (3) starts wind.
        for (int command = 0; command < 8; command += 7) {
            game.commands[0] = command;
            game.mapLoader.setNode(1);
            frames(1);
            assertEquals(16, game.mode);
            assertFalse(game.dialogOpen);
        }
        game.loadCity(1);
        toSea();
        frames(1);
        assertEquals(1, game.weatherType);
    }
}
