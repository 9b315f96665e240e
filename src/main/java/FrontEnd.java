/*
 * Runs the game's title, menus, settings, save-slot screens and SMS purchase screens as a state
 * machine held in static fields. A screen asks for a change by writing nextState, directly or
 * through setNextState. update() applies that change at the start of the next frame, resets the
 * per-screen counters and does the one-time entry work. paint() reads GameCanvas.keyCode and draws
 * the current state in the same pass. loadResources() has to run before loadMedia(), update() or
 * paint(), because it creates the shared GameScreen and fills its tables. In the purchase flow,
 * state 127 shows the price text and waits for confirmation, then state 126 sends the request,
 * polls SmsSender and credits the item or save slot.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one instance's screen data, such as the selection, the purchase flags and the sounds. The
 * state codes and the GameScreen reference are static, so every screen reads the same values.
 */
public final class FrontEnd {
    /**
     * Code of the screen being shown; the constructor sets it to -1, which paint() draws as
     * nothing. Codes handled include 0 title, 1 transition, 2 main menu, 3 sound settings, 4 text
     * pages, 6 pause, 7 sound prompt, 8 save slots, 16 gameplay and 124 to 127.
     */
    static int currentState;
    /**
     * Pending screen code, with -1 meaning none. paint() and the other screens write it, and
     * update() moves it into currentState on the next frame.
     */
    private static int nextState;
    /**
     * Screen shown before the last transition. The back keys of states 4 and 6, and soft key -6 in
     * the sound settings, return to it.
     */
    private static int previousState;
    /**
     * State that opened the save-slot menu. The back key there reads it: 2 goes back to the main
     * menu, while 20 and 69 resume gameplay in that game mode.
     */
    public static byte archiveCaller = -1;
    /**
     * Main-menu frame counter kept in 0..3. Dividing it by 2 picks one of two 10-pixel rows of the
     * animated image, so each row shows for two frames.
     */
    static int frameCounter;
    /**
     * Shared by two screens. In the transition it grows by one each frame and shrinks the black
     * squares. In the main menu it is set to 1 on a cursor move and then counted down, which
     * switches the marker between images 164 and 163.
     */
    static int bounceOffset;
    /**
     * Blink phase kept in 0..7. The title prompt is drawn while it is below 4, so it shows for
     * half of every 8-frame cycle.
     */
    private static int blinkFrame;
    /**
     * Cursor reused by several screens: the main-menu icon (0..5), the sound-settings row (0..1)
     * and the save slot (0..2). The purchase flow for itemType 11 also reads it as the slot being
     * unlocked, so it must not change between the archive menu and state 126.
     */
    private int selectedIndex;
    private static GameScreen game;
    /**
     * Number of copies of one wide glyph that fit across 240 pixels; this is the wrap width in
     * characters. For example, a 12-pixel glyph gives 20.
     */
    private static int charsPerLine = 240 / GameCanvas.font.stringWidth("\u5bbd");
    private ImageBin animator;
    /**
     * Purchase the 126/127 screens are working on: 1, 7, 8, 9 and 10 are items, and 11 opens a
     * save slot. Other values send nothing and unlock nothing.
     */
    public byte itemType = 0;
    /**
     * Ownership flags: state 126 caps them at 1, and starting a new game sets them back to 0.
     */
    public byte item1Owned = 0;
    public byte item7Owned = 0;
    public byte item8Owned = 0;
    public byte item9Owned = 0;
    public byte item10Owned = 0;
    /**
     * Two bits per save slot, with slot s at bits 2s and 2s+1; the value 1 marks an opened slot.
     * It is loaded from record byte 593 and written back there when a slot is bought.
     */
    private byte archiveBits = 0;
    /**
     * Two-bit state of the slot being bought, copied from archiveBits when state 126 is entered.
     */
    private byte slotState = 0;
    /**
     * Number of successful SMS results already credited. State 126 adds only the difference to the
     * new count, so a result that stays set across many frames is counted once.
     */
    private int lastCount = 0;
    /**
     * Progress animation counter kept in 0..29; each 5 ticks add one dot.
     */
    private int sendingTick = 0;
    /**
     * Wrapped layout of message: entry 0 is the line count, and entries 1 and up are the character
     * length of each line.
     */
    private byte[] lineLengths;
    private String message = "";
    /**
     * Lines paged by state 4, twelve per page.
     */
    private TextLines textList;
    public int currentPage;
    public int pageCount;
    public int itemTotal;
    /**
     * Selected music option, 0..2, starting at 2; it picks a two-character label from musicTitles.
     */
    public int musicIndex;
    /**
     * Three two-character labels run together; option n is the substring starting at 2n.
     */
    private String musicTitles;
    /**
     * Chooses what confirm does in the save-slot menu: true saves into the slot, false loads from
     * it. Choosing the main menu's load item clears it.
     */
    boolean pendingSave;
    /**
     * Sound players are created in loadMedia() from numeric ids and are null before that call.
     */
    SoundPlayer titleMusic;
    SoundPlayer portMusic1;
    SoundPlayer portMusic2;
    SoundPlayer soundCursor;
    SoundPlayer soundSelect;
    SoundPlayer soundTrade;
    SoundPlayer gameOverMusic;
    SoundPlayer seaMusic3;
    SoundPlayer soundDiscover;
    SoundPlayer clickSound;
    SoundPlayer cmdThirteen;
    SoundPlayer cmdEleven;
    SoundPlayer portMusic3;
    SoundPlayer homeMusic;
    SoundPlayer seaMusic1;
    SoundPlayer seaMusic2;

    /**
     * Sets the defaults only. currentState is -1, so paint() draws nothing until setNextState() is
     * called and update() runs.
     */
    public FrontEnd(GameCanvas canvas) {
        this.musicIndex = 2;
        this.musicTitles = "\u4ece\u4e0d\u5076\u5c14\u7ecf\u5e38";
        this.pendingSave = false;
        currentState = -1;
    }

    /**
     * Builds the shared GameScreen and its parts, then reads every table from the 'r' bin. Each
     * nextFrameStream() call returns the following frame, so the order of reads below must match
     * the order of frames in that bin.
     */
    public final void loadResources() throws IOException {
        game = new GameScreen(this);
        game.camera = new SeaMap(game);
        game.cityView = new TradePanel(game);
        game.player = new Fleet(game);
        game.menuAssets = new ImageBin('1', 0, 0);
        game.menuAssets.close();
        ImageBin resources = new ImageBin('r', 0, 0);
        GameCanvas.prepareLoading();
        StaticData.init();
        // The map data has to be the first frame read; each later read depends on the stream
        // position this leaves.
        game.loadMapData(resources.nextFrameStream());
        game.auxTexts = new TextLines(resources.nextFrameStream());
        TradePanel panel = game.cityView;
        // Animation frame layout: a byte count and a short total, then a (count, offset) byte pair
        // per animation, then frameTotal bytes of frame data and frameTotal bytes of extra data.
        DataInputStream stream = resources.nextFrameStream();
        panel.animationCount = stream.readByte();
        panel.frameTotal = stream.readShort();
        panel.frameOffsets = new byte[panel.animationCount];
        panel.frameCounts = new byte[panel.animationCount];
        panel.frameData = new byte[panel.frameTotal];
        panel.extraData = new byte[panel.frameTotal];

        for (int index = 0; index < panel.animationCount; ++index) {
            panel.frameCounts[index] = stream.readByte();
            panel.frameOffsets[index] = stream.readByte();
        }

        stream.readFully(panel.frameData);
        stream.readFully(panel.extraData);
        game.cityView.loadLayout(resources.nextFrameStream());
        game.player.loadShips(resources.nextFrameStream());
        stream = resources.nextFrameStream();
        panel.cardCount = stream.readShort();
        panel.slotTable = null;
        // Eight bytes per card: cardCount << 3 sizes the table, so 40 cards take 320 bytes.
        panel.slotTable = new byte[panel.cardCount << 3];
        stream.readFully(panel.slotTable);
        stream = resources.nextFrameStream();
        panel.cityCount = stream.readShort();
        panel.cityTable = null;
        // 31 bytes of city data and 3 stat ints per city.
        panel.cityTable = new byte[panel.cityCount * 31];
        panel.stats = new int[panel.cityCount * 3];
        panel.levels = new short[panel.cityCount];
        stream.readFully(panel.cityTable);
        // Runs after cityTable is filled, so the stats start from the data just read.
        panel.resetStats();
        TradePanel.loadMonsters(resources.nextFrameStream());
        game.player.loadCrew(resources.nextFrameStream());
        game.player.loadCargo(resources.nextFrameStream());
        game.player.loadPorts(resources.nextFrameStream());
        game.player.loadEvents(resources.nextFrameStream());
        // Binds Fleet.mapData as array 5 of the map loader; this happens after the fleet frames
        // above have been read.
        game.mapLoader.bindArray(5, Fleet.mapData);
        System.gc();
        game.player.loadRoutes(resources.nextFrameStream());
        game.readSceneData(resources.nextFrameStream());
        game.cityView.loadCatalog(resources.nextFrameStream());
        // The result of this read is not kept, but the read moves the stream past the frame so the
        // name tables that follow line up.
        new TextLines(resources.nextFrameStream());
        game.cityNames = new TextLines(resources.nextFrameStream());
        game.itemDescriptions = new TextLines(resources.nextFrameStream());
        game.itemNames = new TextLines(resources.nextFrameStream());
        this.textList = new TextLines(resources.nextFrameStream());
        game.messages = new TextLines(resources.nextFrameStream());
        game.newsTexts = new TextLines(resources.nextFrameStream());
        game.characterNames = new TextLines(resources.nextFrameStream());
        game.actionNames = new TextLines(resources.nextFrameStream());
        game.cityView.texts = new TextLines(resources.nextFrameStream());
        resources.close();
        // Restores which save slots have been opened from record byte 593.
        this.archiveBits = GameCanvas.readRecordByte(593);
    }

    /**
     * Loads the image bins and sound players used by the menus and gameplay. It needs
     * loadResources() to have created game first.
     */
    public final void loadMedia() throws IOException {
        this.animator = new ImageBin('m', 10, 4);
        this.animator.close();
        game.imageBank = new ImageBin('i', 225, 64);
        game.imageBank.close();
        game.effectSprites = new ImageBin('b', 133, 64);
        game.effectSprites.close();
        game.player.sprites = new ImageBin('u', 105, 64);
        game.player.sprites.close();
        this.titleMusic = new SoundPlayer(0);
        this.homeMusic = new SoundPlayer(7);
        this.gameOverMusic = new SoundPlayer(6);
        this.portMusic1 = new SoundPlayer(1);
        this.portMusic2 = new SoundPlayer(2);
        this.soundDiscover = new SoundPlayer(9);
        this.portMusic3 = new SoundPlayer(3);
        this.seaMusic1 = new SoundPlayer(4);
        this.seaMusic2 = new SoundPlayer(5);
        this.seaMusic3 = new SoundPlayer(8);
        this.clickSound = new SoundPlayer(10);
        this.cmdEleven = new SoundPlayer(11);
        this.cmdThirteen = new SoundPlayer(13);
        this.soundTrade = new SoundPlayer(201);
        this.soundCursor = new SoundPlayer(102);
        this.soundSelect = new SoundPlayer(203);
        // Starts an empty buffer for the game's item ids.
        game.itemIds = new StringBuffer();
    }

    /**
     * Applies a pending transition once, then does the entry work of the new state. When nextState
     * is negative it does nothing, so a state's entry work runs on one frame only.
     */
    public final void update() {
        if (nextState >= 0) {
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
            // Counters start again from zero, so each screen begins its blink and animation from
            // the start.
            frameCounter = 0;
            bounceOffset = 0;
            blinkFrame = 0;
            game.modeChanged = true;
            // Keys are cleared so the press that caused the change is not also seen by the new
            // screen.
            GameCanvas.clearKeys();
            switch (currentState) {
                case 0:
                    GameCanvas.playMusic(this.titleMusic);
                    return;
                case 2:
                    this.animator.clearCache();
                    // Puts the cursor on the load item (3) when any slot holds a save, and
                    // otherwise on item 5.
                    if (hasSavedArchive()) {
                        this.selectedIndex = 3;
                    } else {
                        this.selectedIndex = 5;
                    }

                    game.inCity = false;
                    return;
                case 3:
                    this.selectedIndex = 0;
                    return;
                case 4:
                    this.currentPage = 0;
                    this.itemTotal = this.textList.lineCount;
                    // Ceiling division into 12-line pages: 30 lines gives 30 / 12 = 2 with
                    // remainder 6, so 3 pages.
                    this.pageCount = this.textList.lineCount / 12;
                    if (this.itemTotal % 12 != 0) {
                        ++this.pageCount;
                    }
                    break;
                case 8:
                    this.selectedIndex = 0;
                    // Sets a delay of 50 on the fleet when the save-slot menu opens.
                    game.player.menuDelay = 50;
                    break;
                case 20:
                    this.selectedIndex = 0;
                    return;
                case 125:
                    // Asks the platform to open a request and then ends the MIDlet. Any exception
                    // is ignored, and state 125's paint then waits for a key.
                    try {
                        Gamelet.instance.platformRequest("http://games.example/center.jsp");
                        Gamelet.instance.notifyDestroyed();
                    } catch (Exception e) {
                    }
                    break;
                case 126: {
                    // Success count starts at zero for this send attempt.
                    this.lastCount = 0;
                    int sendCount = 0;
                    switch (this.itemType) {
                        case 1:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            sendCount = 1;
                            break;
                        case 11:
                            // Copies the selected slot's two bits; for slot 2 the shift is 4, so
                            // bits 4 and 5 are read.
                            this.slotState = (byte) (this.archiveBits >> (this.selectedIndex << 1) & 3);
                            (new StringBuffer()).append("changeMode : tmp11 = ").append(this.slotState).toString();
                            sendCount = 1;
                            break;
                        default:
                            break;
                    }

                    // Sends one message for each known itemType; other types send none. The loop
                    // index is passed as the attempt number.
                    for (int attempt = 0; attempt < sendCount; ++attempt) {
                        SmsSender.send("10600000000", "PAYMENT_CODE_PLACEHOLDER", attempt);
                    }

                    return;
                }
                case 127: {
                    // Resets both results to 0 before the price screen. State 126 then treats 0 as
                    // still sending, until each result becomes 1 (success) or -1 (failure).
                    SmsSender.firstResult = 0;
                    SmsSender.secondResult = 0;
                    switch (this.itemType) {
                        case 1:
                            // One price text per itemType. An unknown type keeps the previous
                            // message.
                            this.message = "\u8bf7\u82b1\u8d391\u5143\u8d2d\u4e70\u822a\u6d77\u56fe\uff0c\u5426\u5219\u65e0\u6cd5\u7ee7\u7eed\u6e38\u620f\u3002";
                            break;
                        case 7:
                            this.message = "\u53ef\u8ba9\u98df\u7269\u548c\u6c34\u4e3a\u6ee1\u4e14\u6c38\u8fdc\u4e0d\u51cf\uff0c\u6536\u8d391\u5143\u3002";
                            break;
                        case 8:
                            this.message = "\u53ef\u8ba9\u6c34\u624b\u6c38\u4e0d\u75b2\u52b3\uff0c\u6536\u8d391\u5143\u3002";
                            break;
                        case 9:
                            this.message = "\u53ef\u8ba9\u98df\u7269\u548c\u6c34\u4e3a\u6ee1\u4e14\u6c38\u8fdc\u4e0d\u51cf\uff0c\u6536\u8d391\u5143\u3002";
                            break;
                        case 10:
                            this.message = "\u53ef\u8ba9\u6c34\u624b\u6c38\u4e0d\u75b2\u52b3\uff0c\u6536\u8d391\u5143\u3002";
                            break;
                        case 11:
                            this.message = "\u6bcf\u5f00\u542f\u4e00\u4e2a\u5b58\u6863\uff0c\u6536\u8d391\u5143\u3002";
                            break;
                        default:
                            break;
                    }

                    // Split the message into lines no wider than 230 pixels; entry 0 holds the line count.
                    String text = this.message;
                    // Width in characters that fits 230 pixels: with charsPerLine 20, 230 * 20 /
                    // 240 = 19.
                    int lineChars = 230 * charsPerLine / 240;
                    int length = text.length();
                    int lineLength = lineChars;
                    int offset = 0;
                    int lines = 0;
                    // Entry 0 holds the count, and one entry is allowed per full line plus a
                    // shorter last line.
                    byte[] lengths = new byte[length / lineChars + 2];

                    while (true) {
                        // Once the rest of the text fits in the current span, it becomes the last
                        // line and the table is published.
                        if (length <= offset + lineLength) {
                            ++lines;
                            lengths[lines] = (byte) (length - offset);
                            lengths[0] = (byte) lines;
                            this.lineLengths = lengths;
                            return;
                        }

                        if (GameCanvas.font.substringWidth(text, offset, lineLength + 1) > 230) {
                            ++lines;
                            lengths[lines] = (byte) lineLength;
                            offset += lineLength;
                            lineLength = lineChars;
                        } else {
                            ++lineLength;
                        }
                    }
                }
                default:
                    break;
            }

        }
    }

    /**
     * Only records the request; it takes effect on the next update() call.
     */
    public final void setNextState(int state) {
        nextState = state;
    }

    /**
     * Soft-key labels sit on the bottom row. The left one is anchored TOP|LEFT at x 12 and the
     * right one TOP|RIGHT at x 228.
     */
    public static void drawLeftSoftkey(String text, int color, int shadowColor) {
        GameScreen.drawShadowText(GameCanvas.graphics, text, 12, 290, color, shadowColor, 20);
    }

    public static void drawLeftSoftkey(String text) {
        GameCanvas.graphics.drawString(text, 12, 290, 20);
    }

    public static void drawRightSoftkey(String text, int color, int shadowColor) {
        GameScreen.drawShadowText(GameCanvas.graphics, text, 228, 290, color, shadowColor, 24);
    }

    public static void drawRightSoftkey(String text) {
        GameCanvas.graphics.drawString(text, 228, 290, 24);
    }

    /**
     * Handles input and draws one frame for the current state. Transitions are only written to
     * nextState, so the screen stays the same until the next update().
     */
    public final void paint(Graphics graphics) {
        switch (currentState) {
            case 0:
                // Any key counts as a press.
                if (GameCanvas.keyCode != GameCanvas.NO_KEY) {
                    nextState = 2;
                }

                // Image 95 is centred at the top (anchor TOP|HCENTER).
                GameCanvas.graphics.drawImage(game.imageBank.getCachedImage(95), 120, 0, 17);
                if (blinkFrame < 4) {
                    // Draws the prompt in black at four one-pixel offsets and then in white on
                    // top, which gives the text a black outline.
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 119, 292, 17);
                    GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 121, 292, 17);
                    GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 293, 17);
                    GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 291, 17);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 292, 17);
                }

                ++blinkFrame;
                blinkFrame &= 7;
                return;
            case 1:
                this.drawTransition();
                return;
            case 2:
                this.drawMainMenu(graphics);
                return;
            case 3:
                // Three backgrounds: the sea view when in a city, the title image when opened from
                // the main menu, and otherwise the city background.
                if (game.inCity) {
                    game.camera.drawBack(graphics);
                    game.player.drawShips(graphics);
                    game.camera.drawFront(graphics);
                    game.drawHud(graphics);
                    game.camera.drawBack(graphics);
                    game.player.drawShips(graphics);
                    game.camera.drawFront(graphics);
                    game.drawHud(graphics);
                } else if (previousState == 2) {
                    GameCanvas.clearScreen(10477567);
                    GameCanvas.graphics.drawImage(game.imageBank.getCachedImage(95), 120, 0, 17);
                    ++blinkFrame;
                    blinkFrame &= 7;
                } else {
                    game.drawBackground(graphics);
                    game.cityView.animate(game.selectedCity, 115);
                    game.drawCityHeader(graphics);
                }

                // The settings panel is drawn over the background starting at y 179.
                this.drawSoundSettings(graphics, 179);
                return;
            case 4:
                this.drawTextPage(graphics);
                return;
            case 5:
                return;
            case 6:
                // Back (-7) leaves to the main menu, while the confirm keys (-6, -5 and key 5)
                // resume the previous state.
                switch (GameCanvas.keyCode) {
                    case -7:
                        nextState = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        nextState = previousState;
                        break;
                    default:
                        break;
                }

                graphics.setColor(16777185);
                graphics.fillRect(0, 138, 240, 24);
                graphics.fillRect(0, 295, 240, 24);
                graphics.setColor(0);
                graphics.drawString("\u6682        \u505c", 120, 139, 17);
                drawLeftSoftkey("\u7ee7\u7eed", 16503595, 3887717);
                drawRightSoftkey("\u9000\u51fa", 16503595, 3887717);
                return;
            case 7:
                // Sound prompt: -7 mutes (volume 0), the confirm keys set volume 100, and both
                // then go to the transition screen (state 1).
                switch (GameCanvas.keyCode) {
                    case -7:
                        GameCanvas.volume = 0;
                        nextState = 1;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameCanvas.volume = 100;
                        nextState = 1;
                        break;
                    default:
                        break;
                }

                graphics.drawImage(game.imageBank.getCachedImage(122), 0, 0, 20);
                graphics.drawImage(game.imageBank.getCachedImage(176), 120, 103, 17);
                graphics.drawImage(game.imageBank.getCachedImage(128), 120, 138, 17);
                graphics.setColor(16777215);
                GameScreen.drawShadowText(graphics, "\u6e38\u620f\u5df2\u7531Tester\u6fc0\u6d3b",
                        120, 138, 16777215, 874094, 17);
                drawLeftSoftkey("\u6253\u5f00", 16503595, 3887717);
                drawRightSoftkey("\u5173\u95ed", 16503595, 3887717);
                return;
            case 8:
                this.drawArchiveMenu(graphics);
                return;
            case 16:
                // Gameplay runs entirely in GameScreen: the camera and game update come before
                // drawing, so each frame shows the newest positions.
                game.updateCamera();
                game.update();
                game.drawScene(graphics);
                return;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                return;
            case 124: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                String question = "\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f\uff1f";
                // When the question is wider than one line, its first 4 characters sit above y 158
                // (anchor BOTTOM) and the rest start at y 162.
                if (question.length() > charsPerLine) {
                    graphics.drawString(question.substring(0, 4), 120, 158, 33);
                    graphics.drawString(question.substring(4, question.length()), 120, 162, 17);
                } else {
                    graphics.drawString(question, 120, 149, 17);
                }

                drawLeftSoftkey("\u786e\u5b9a");
                drawRightSoftkey("\u9000\u51fa");
                switch (GameCanvas.keyCode) {
                    case -7:
                        GameCanvas.exitGame();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        nextState = 125;
                        break;
                    default:
                        break;
                }

                return;
            }
            case 125:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, 17);
                // State 125 is reached after the platform request in update(); any key returns to
                // the main menu.
                if (GameCanvas.keyCode != GameCanvas.NO_KEY) {
                    nextState = 2;
                }
                break;
            case 126: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Counts the successful results, from 0 to 2.
                int count = 0;
                if (SmsSender.firstResult == 1) {
                    ++count;
                }

                if (SmsSender.secondResult == 1) {
                    ++count;
                }

                // Credits only the change since the last frame, then stores the new count and
                // saves the settings.
                if (count != this.lastCount) {
                    switch (this.itemType) {
                        case 1:
                            this.item1Owned = (byte) (this.item1Owned + (count - this.lastCount));
                            if (this.item1Owned > 1) {
                                this.item1Owned = 1;
                            }
                            break;
                        case 7:
                            this.item7Owned = (byte) (this.item7Owned + (count - this.lastCount));
                            // Items 7 and 9 also set the fleet's food to 10 when owned.
                            if (this.item7Owned >= 1) {
                                game.player.food = 10;
                                this.item7Owned = 1;
                            }
                            break;
                        case 8:
                            this.item8Owned = (byte) (this.item8Owned + (count - this.lastCount));
                            if (this.item8Owned >= 1) {
                                this.item8Owned = 1;
                            }
                            break;
                        case 9:
                            this.item9Owned = (byte) (this.item9Owned + (count - this.lastCount));
                            if (this.item9Owned >= 1) {
                                game.player.food = 10;
                                this.item9Owned = 1;
                            }
                            break;
                        case 10:
                            this.item10Owned = (byte) (this.item10Owned + (count - this.lastCount));
                            if (this.item10Owned >= 1) {
                                this.item10Owned = 1;
                            }
                            break;
                        case 11:
                            this.slotState = (byte) (this.slotState + (count - this.lastCount));
                            if (this.slotState >= 1) {
                                this.slotState = 1;
                            }

                            (new StringBuffer()).append("tmp11 = ").append(this.slotState).toString();
                            // Clears the slot's two bits, then ORs in slotState. For slot 1 with
                            // slotState 1, ~(3 << 2) clears bits 2 and 3, 1 << 2 sets bit 2, and
                            // the byte is written to record 593.
                            this.archiveBits &= ~(3 << (this.selectedIndex << 1));
                            this.archiveBits
                                    = (byte) (this.archiveBits | this.slotState << (this.selectedIndex << 1));
                            (new StringBuffer()).append("((p11 >> iSel * 2) & 0x3) =  ").append(this.archiveBits >> (this.selectedIndex << 1) & 3).toString();
                            GameCanvas.writeRecord(this.archiveBits, 593, 0);
                            break;
                        default:
                            break;
                    }

                    this.lastCount = count;
                    GameCanvas.saveSettings();
                }

                // A purchase counts as done once its flag, or for type 11 the selected slot's
                // bits, are at least 1.
                boolean unlocked;
                switch (this.itemType) {
                    case 1:
                        unlocked = this.item1Owned >= 1;
                        break;
                    case 7:
                        unlocked = this.item7Owned >= 1;
                        break;
                    case 8:
                        unlocked = this.item8Owned >= 1;
                        break;
                    case 9:
                        unlocked = this.item9Owned >= 1;
                        break;
                    case 10:
                        unlocked = this.item10Owned >= 1;
                        break;
                    case 11:
                        unlocked = (this.archiveBits >> (this.selectedIndex << 1) & 3) >= 1;
                        break;
                    default:
                        unlocked = false;
                        break;
                }

                if (unlocked) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u606d\u559c\u60a8\uff01", 120, 125, 17);
                    String result;
                    if (this.itemType == 4) {
                        result = "\u5145\u503c\u6210\u529f\uff01";
                    } else {
                        result = "\u529f\u80fd\u5df2\u5f00\u901a\uff01";
                    }

                    graphics.drawString(result, 120, 149, 17);
                    graphics.setColor(16776960);
                    graphics.drawString("\u8bf7\u53ca\u65f6\u5b58\u6863\u4ee5\u514d", 120, 173, 17);
                    graphics.drawString("\u4e22\u5931\uff01", 120, 195, 17);
                    graphics.setColor(16777215);
                    // Confirm goes back to where the purchase started: gameplay in mode 16, 37 or
                    // 32 depending on the item, or the save-slot menu for type 11.
                    switch (GameCanvas.keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            switch (this.itemType) {
                                case 1:
                                    nextState = 16;
                                    game.setMode(16);
                                    break;
                                case 7:
                                    game.cityView.actionIndex = 0;
                                    nextState = 16;
                                    game.setMode(37);
                                    break;
                                case 8:
                                    game.cityView.actionIndex = 0;
                                    nextState = 16;
                                    game.setMode(32);
                                    break;
                                case 9:
                                case 10:
                                    nextState = 16;
                                    game.setMode(16);
                                    break;
                                case 11:
                                    nextState = 8;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    drawLeftSoftkey("\u7ee7\u7eed");
                } else if (SmsSender.firstResult != -1 && SmsSender.secondResult != -1) {
                    graphics.setColor(16776960);
                    graphics.drawString("\u53d1\u9001\u4e2d", 120, 138, 17);
                    ++this.sendingTick;
                    this.sendingTick %= 30;

                    // sendingTick / 5 gives 0 to 5 dots, 8 pixels apart.
                    for (int dot = 0; dot < this.sendingTick / 5; ++dot) {
                        graphics.fillRect(103 + (dot << 3), 167, 2, 2);
                    }
                } else {
                    graphics.setColor(16776960);
                    graphics.drawString("\u53d1\u9001\u5931\u8d25\uff0c", 120, 138, 17);
                    graphics.drawString("\u8bf7\u91cd\u8bd5\uff01", 120, 162, 17);
                    graphics.setColor(16777215);
                    drawLeftSoftkey("\u91cd\u8bd5");
                    drawRightSoftkey("\u8fd4\u56de");
                    // On failure, back returns to the item's origin (type 1 goes to the main
                    // menu), and confirm goes to state 127. Its entry resets the results, so the
                    // flow can send again.
                    switch (GameCanvas.keyCode) {
                        case -7:
                            switch (this.itemType) {
                                case 1:
                                    nextState = 2;
                                    break;
                                case 7:
                                    nextState = 16;
                                    game.setMode(37);
                                    break;
                                case 8:
                                    nextState = 16;
                                    game.setMode(32);
                                    break;
                                case 9:
                                case 10:
                                    nextState = 16;
                                    game.setMode(16);
                                    break;
                                case 11:
                                    nextState = 8;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            nextState = 127;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 127:
                // Back cancels to the item's origin, and confirm moves to 126, whose entry sends
                // the messages.
                switch (GameCanvas.keyCode) {
                    case -7:
                        switch (this.itemType) {
                            case 1:
                                nextState = 2;
                                return;
                            case 7:
                                nextState = 16;
                                game.setMode(37);
                                return;
                            case 8:
                                nextState = 16;
                                game.setMode(32);
                                return;
                            case 9:
                            case 10:
                                nextState = 16;
                                game.setMode(16);
                                return;
                            case 11:
                                nextState = 8;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        nextState = 126;
                        break;
                    default: {
                        // The text is drawn only on frames where neither the back key nor a
                        // confirm key is pressed.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        String text = this.message;
                        // Centres the block vertically with 22 pixels per line; two lines give
                        // (320 - 44) / 2 = 138.
                        int top = (320 - this.lineLengths[0] * 22) / 2;
                        int start = 0;

                        for (int line = 0; line < this.lineLengths[0]; ++line) {
                            if (line == 0) {
                                start = 0;
                            } else {
                                start += this.lineLengths[line];
                            }

                            int end;
                            if (line + 1 >= this.lineLengths[0]) {
                                end = text.length();
                            } else {
                                end = start + this.lineLengths[line + 1];
                            }

                            if (end >= text.length()) {
                                end = text.length();
                            }

                            if (start < end) {
                                graphics.setFont(GameCanvas.font);
                                graphics.setColor(16777215);
                                graphics.drawString(text.substring(start, end), 120, top + GameCanvas.font.getHeight() * line, 17);
                            }
                        }

                        graphics.setColor(16777215);
                        drawLeftSoftkey("\u53d1\u9001");
                        drawRightSoftkey("\u8fd4\u56de");
                        break;
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Shows a width-by-height window of image at (x, y). The image is drawn srcY pixels higher, so
     * its row srcY lands on y, and the clip keeps everything else hidden. The caller's clip is
     * saved first and put back afterwards.
     */
    public static void drawClippedImage(Graphics graphics, Image image, int x,
            int y, int srcX, int srcY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x, y - srcY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Covers the title image with a 9 by 11 grid of black 30x32 rectangles, each centred in its
     * cell. Each rectangle's size is column + row + 33 (or 35) minus bounceOffset, clamped to the
     * cell size, so cells nearer the top-left shrink and vanish first. The last cell (8, 10)
     * disappears once bounceOffset reaches 52, and then the title state is requested.
     */
    private void drawTransition() {
        GameCanvas.clearScreen(10477567);
        GameCanvas.graphics.drawImage(game.imageBank.getCachedImage(95), 120, 0, 17);
        GameCanvas.graphics.setColor(0);
        boolean finished = true;

        for (int column = 0; column < 9; ++column) {
            for (int row = 0; row < 11; ++row) {
                int width = column + row + 30 - bounceOffset + 3;
                int height = column + row + 32 - bounceOffset + 3;
                if (width >= 0 && height >= 0) {
                    if (width > 30) {
                        width = 30;
                    }

                    if (height > 32) {
                        height = 32;
                    }

                    GameCanvas.graphics.fillRect(column * 30 + (30 - width >> 1),
                            (row << 5) + (32 - height >> 1), width, height);
                    // Any cell still drawn means the transition has not finished.
                    finished = false;
                }
            }
        }

        ++bounceOffset;
        if (finished) {
            nextState = 0;
        }

    }

    /**
     * Shows textList one page at a time: back returns to the previous state, and the left and
     * right keys change pages.
     */
    private void drawTextPage(Graphics graphics) {
        switch (GameCanvas.keyCode) {
            case -7:
                nextState = previousState;
                break;
            case -4:
            case 54:
                this.currentPage = GameCanvas.nextIndex(this.currentPage, this.pageCount, false);
                break;
            case -3:
            case 52:
                this.currentPage = GameCanvas.prevIndex(this.currentPage, this.pageCount, false);
                break;
            default:
                break;
        }

        graphics.drawImage(game.imageBank.getCachedImage(122), 0, 0, 20);
        graphics.setColor(16776960);
        graphics.setColor(16777215);
        // The arrows appear only where an earlier or later page exists.
        if (this.currentPage > 0) {
            graphics.drawImage(game.imageBank.getCachedImage(121), 5, 160, 20);
        }

        if (this.currentPage < this.pageCount - 1) {
            GameCanvas.drawMirrored(game.imageBank.getCachedImage(121), 234, 160, 24);
        }

        int y = 12;
        int lineIndex = this.currentPage * 12;

        for (int row = 0; row < 12 && lineIndex < this.itemTotal; ++lineIndex) {
            graphics.drawString(this.textList.getLine(lineIndex), 25, y, 20);
            y += 22;
            ++row;
        }

        // Shows the page footer as "- page/total -", for example "- 2/3 -".
        graphics.drawString((new StringBuffer()).append("- ").append(this.currentPage + 1).append("/").append(this.pageCount).append(" -").toString(), 120, 290, 17);
        drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Handles the six-icon main menu: confirm acts on the selected icon, and left or right moves
     * the cursor and starts the marker bounce.
     */
    private void drawMainMenu(Graphics graphics) {
        int chosen = -1;
        switch (GameCanvas.keyCode) {
            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(this.soundSelect);
                chosen = this.selectedIndex;
                break;
            case -4:
            case 54:
                bounceOffset = 1;
                this.selectedIndex = GameCanvas.nextIndex(this.selectedIndex, 6, true);
                GameCanvas.playSound(this.soundCursor);
                break;
            case -3:
            case 52:
                bounceOffset = 1;
                this.selectedIndex = GameCanvas.prevIndex(this.selectedIndex, 6, true);
                GameCanvas.playSound(this.soundCursor);
                break;
            default:
                break;
        }

        switch (chosen) {
            case 0:
                nextState = 124;
                break;
            case 1:
                nextState = 4;
                break;
            case 2:
                nextState = 3;
                break;
            case 3:
                // Opens the slot menu in load mode, with back leading to the main menu.
                archiveCaller = 2;
                this.pendingSave = false;
                nextState = 8;
                break;
            case 4:
                nextState = 16;
                // New game: purchases are cleared, the fleet is reset and placed, and the camera
                // is centred on the first ship.
                this.item1Owned = 0;
                this.item7Owned = 0;
                this.item8Owned = 0;
                this.item9Owned = 0;
                this.item10Owned = 0;
                game.player.reset();
                game.player.placeAt(300, 160, 0);
                game.player.heading = 2;
                game.player.targetHeading = 2;
                game.camera.center(game.player.posX[0],
                        game.player.posY[0]);

                // Each ship's position is its node coordinate shifted left by 4, so node x 10
                // becomes 160.
                for (int ship = 0; ship < game.player.shipCount; ++ship) {
                    game.player.posX[ship] = game
                            .player.nodeX(game.player.nodeIds[ship], 0)
                            << 4;
                    game.player.posY[ship] = game
                            .player.nodeY(game.player.nodeIds[ship], 0)
                            << 4;
                }

                // Resets weather, the path node, city stats and the day count; the game mode is
                // set to 16.
                game.weatherType = 0;
                game.setMode(16);
                game.pathFinder.setNode(2);
                game.cityView.resetStats();
                game.player.elapsedDays = 0;
                break;
            case 5:
                nextState = 125;
                break;
            default:
                break;
        }

        GameCanvas.graphics.drawImage(game.imageBank.getCachedImage(95), 120, 0, 17);
        ++frameCounter;
        frameCounter &= 3;

        for (int slot = 0; slot < 6; ++slot) {
            graphics.setColor(16777215);
            int iconIndex = slot;
            int lift = 0;
            // The selected icon is raised 10 pixels and gets a marker above it.
            if (slot == this.selectedIndex) {
                lift = 10;
                graphics.drawImage(game.imageBank.getCachedImage(163 + bounceOffset), 45 + this.selectedIndex * 25 + 12, 175, 3);
                if (bounceOffset > 0) {
                    --bounceOffset;
                }
            }

            graphics.drawImage(game.imageBank.getCachedImage(54), 45 + slot * 25, 200 - lift, 20);
            // Icons 0 to 4 use images 158 to 162; slot 5 uses 158 + 59 = 217.
            if (slot == 5) {
                iconIndex = 59;
            }

            graphics.drawImage(game.imageBank.getCachedImage(158 + iconIndex), 45 + slot * 25 + 12, 207 - lift, 17);
        }

        // Loads animator image 6 so currentImage holds it before the clipped draw.
        this.animator.getCachedImage(6);
        drawClippedImage(graphics, this.animator.currentImage, 171, 263, 0,
                frameCounter / 2 * 10, 22, 10);
    }

    /**
     * Sound settings: row 0 sets the volume in steps of 25 within 0..100, row 1 picks one of three
     * music options, and up or down switches rows.
     */
    private void drawSoundSettings(Graphics graphics, int top) {
        switch (GameCanvas.keyCode) {
            case -6:
                nextState = previousState;
                break;
            case -4:
            case 54:
                if (this.selectedIndex == 0) {
                    GameCanvas.volume += 25;
                    if (GameCanvas.volume >= 100) {
                        GameCanvas.volume = 100;
                    }
                } else {
                    this.musicIndex = GameCanvas.nextIndex(this.musicIndex, 3, false);
                }
                break;
            case -3:
            case 52:
                if (this.selectedIndex == 0) {
                    GameCanvas.volume -= 25;
                    if (GameCanvas.volume <= 0) {
                        GameCanvas.volume = 0;
                    }
                } else {
                    this.musicIndex = GameCanvas.prevIndex(this.musicIndex, 3, false);
                }
                break;
            case -2:
            case 56:
                this.selectedIndex = GameCanvas.nextIndex(this.selectedIndex, 2, false);
                break;
            case -1:
            case 50:
                this.selectedIndex = GameCanvas.prevIndex(this.selectedIndex, 2, false);
                break;
            default:
                break;
        }

        game.drawFrame(graphics, 0, 179, 240, 141);
        graphics.setColor(0);
        graphics.drawString("\u97f3\u91cf\u8bbe\u7f6e", 39, 198, 20);
        // The cursor moves 44 pixels per row, to y 198 or 242.
        GameCanvas.drawMirrored(game.imageBank.getCachedImage(121), 14, 198 + (this.selectedIndex << 1) * 22, 20);

        for (int level = 0; level < 5; ++level) {
            // Level n is highlighted when the volume equals n * 25; for example, volume 75 lights
            // "3".
            if (GameCanvas.volume == level * 100 / 4) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }

            graphics.drawString((new StringBuffer()).append(level).append("").toString(),
                    19 + level * (GameScreen.charWidth + 8), 220, 20);
        }

        graphics.setColor(0);
        graphics.drawString("\u97f3\u4e50\u8bbe\u7f6e", 39, 242, 20);

        for (int option = 0; option < 3; ++option) {
            if (this.musicIndex == option) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }

            graphics.drawSubstring(this.musicTitles, option << 1, 2,
                    19 + option * (2 * GameScreen.charWidth + 8), 264, 20);
        }

        drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
    }

    /**
     * Save-slot menu for three slots: up and down wrap the cursor, and confirm saves or loads the
     * slot depending on pendingSave.
     */
    private void drawArchiveMenu(Graphics graphics) {
        switch (GameCanvas.keyCode) {
            case -7:
                // Where the back key goes depends on which caller set archiveCaller. Values other
                // than 2, 20 and 69 leave the state unchanged.
                switch (archiveCaller) {
                    case 2:
                        nextState = archiveCaller;
                        return;
                    case 20:
                        nextState = 16;
                        game.setMode(20);
                        return;
                    case 69:
                        nextState = 16;
                        game.setMode(69);
                        break;
                    default:
                        break;
                }
                return;
            case -6:
            case -5:
            case 53:
                if (this.pendingSave) {
                    // Saving into a slot that is not opened (bits not equal to 1) starts the
                    // type-11 purchase at the price screen instead.
                    if ((this.archiveBits >> (this.selectedIndex << 1) & 3) != 1) {
                        this.itemType = 11;
                        nextState = 127;
                        return;
                    }

                    GameCanvas.playSound(this.soundSelect);
                    // After the save, the game returns to gameplay mode 16 and shows a dialog.
                    game.player.saveGame(this.selectedIndex);
                    nextState = 16;
                    game.setMode(16);
                    game.dialogState = 12;
                    game.dialogPhase = 4;
                    game.showDialog("\u8bb0\u5f55\u5b8c\u6bd5", "");
                    break;
                }

                // Loading happens only when record 609 marks the slot as holding a save.
                if (GameCanvas.readRecordBit(609, this.selectedIndex) == 1) {
                    GameCanvas.playSound(this.soundSelect);
                    game.player.loadGame(this.selectedIndex);
                }
                break;
            case -2:
            case 56:
                GameCanvas.playSound(this.soundCursor);
                this.selectedIndex = GameCanvas.nextIndex(this.selectedIndex, 3, true);
                break;
            case -1:
            case 50:
                GameCanvas.playSound(this.soundCursor);
                this.selectedIndex = GameCanvas.prevIndex(this.selectedIndex, 3, true);
                break;
            default:
                break;
        }

        graphics.drawImage(game.imageBank.getCachedImage(122), 0, 0, 20);
        int y = 112;

        for (int slot = 0; slot < 3; ++slot) {
            if (this.selectedIndex == slot) {
                graphics.drawImage(game.imageBank.getCachedImage(126), 120, y, 17);
            } else {
                graphics.drawImage(game.imageBank.getCachedImage(124), 120, y, 17);
            }

            graphics.setColor(16773376);
            // Label priority: a saved slot shows its number; an empty slot shows one of two texts,
            // depending on whether it has been opened.
            if (GameCanvas.readRecordBit(609, slot) == 1) {
                graphics.drawString((new StringBuffer()).append("\u5b58\u6863 ").append(slot).toString(),
                        120, y + 2, 17);
            } else if ((this.archiveBits >> (slot << 1) & 3) != 1) {
                graphics.drawString("\u672a\u5f00\u542f", 120, y + 2, 17);
            } else {
                graphics.drawString("\u65e0\u5b58\u6863", 120, y + 2, 17);
            }

            y += 32;
        }

        if (this.selectedIndex > 0) {
            GameCanvas.drawTransformed(game.imageBank.getCachedImage(121), 113, 86, 5);
        }

        if (this.selectedIndex < 2) {
            GameCanvas.drawTransformed(game.imageBank.getCachedImage(121), 113, 208, 6);
        }

        drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
        drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Returns true when any of the three slot bits in record 609 is 1.
     */
    private static boolean hasSavedArchive() {
        for (int slot = 0; slot < 3; ++slot) {
            if (GameCanvas.readRecordBit(609, slot) == 1) {
                return true;
            }
        }

        return false;
    }

    static {
        // Both start as -1, so nothing changes state until a screen code is requested.
        nextState = -1;
        previousState = -1;
    }
}
