/*
 * Runs the game's main screen as a state machine keyed by the integer mode. drawScene draws each
 * frame and also reads keys for most modes. update handles keys for several port menus, number
 * entry and ship steering. updateCamera moves the ship, scrolls the sea view, rolls weather and
 * runs both ScriptRunners. Within this class mode changes only through setMode, which records
 * previousMode and zeroes the shared counters (frameCounter, cursor, selectedIndex, inputDelay)
 * that the handlers read. A message box can overlay any mode: while dialogOpen is set, drawScene
 * skips the mode and draws only drawDialog, and update returns at once. Graphs and dialogue tables
 * come from streams through readMapData, loadMapData and readSceneData.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{

    /**
     * Current screen number. drawScene, update and updateCamera all switch on it. In this class it
     * is written only by setMode, which also resets the per-mode counters, so assigning it
     * directly would leave old cursors and timers in place.
     */
    public int mode;
    /**
     * Owner that supplies sounds and music, the itemNOwned counters checked before special offers,
     * and setNextState for leaving this screen; states 2, 3, 8 and 127 are requested here.
     */
    FrontEnd game;
    ImageBin menuAssets;
    /**
     * Supplies the single sprite used by weather type 1 in drawParticles; the other weather types
     * draw from imageBank.
     */
    ImageBin effectSprites;
    /**
     * Main image store. Several methods call getCachedImage only for its side effect and then read
     * currentImage, so the code relies on each call leaving the fetched image there.
     */
    ImageBin imageBank;
    /**
     * The fleet. Index 0 of its per-ship arrays (crew, hull, posX, shipType) is the player's own
     * ship, and drawSeaMenu skips index 0 when it gathers other ships.
     */
    Fleet player;
    /**
     * Sea view made of a tile origin (tileX, tileY) plus a pixel offset that updateCamera keeps
     * between -32 and 0 on each axis.
     */
    SeaMap camera;
    /**
     * Port and city state shared with the menus here: per-city stats and price levels, the slot
     * row, the trade cursor and amount, and the arrow flash timers.
     */
    TradePanel cityView;
    /**
     * Graph read by readMapData and handed to pathFinder by initPathFinder. nodeIndex holds
     * nodeCount + 1 offsets, and its last entry is the total link count.
     */
    private int nodeCount;
    private int linkCount;
    private short[] nodeIndex;
    /**
     * Sized one longer than the two link arrays, matching the stream layout.
     */
    private byte[] nodeCosts;
    private byte[] linkTargets;
    private byte[] linkWeights;
    /**
     * Frames since the last setMode or showDialog. Most handlers ignore keys until it passes 1 or
     * 2, so no key is read on the first frames of a screen. drawDialog and the mode code share
     * this counter, so opening a dialog restarts the mode's count.
     */
    int frameCounter;
    /**
     * Second counter used by mode 65 to shrink its ellipse once the caption has finished.
     */
    private int modeTicks;
    /**
     * Advanced each frame by the option menus; setMode resets it to 0.
     */
    int animFrames;
    /**
     * Highlighted option or list row of the current mode, and the category tab in mode 54. setMode
     * resets it to 0.
     */
    private int cursor;
    /**
     * Item index shown in mode 54 and the highlighted row in the upgrade menu of mode 82. setMode
     * resets it to 0.
     */
    private int selectedIndex;
    /**
     * Set by setMode and cleared by the first frame of mode 24. That frame skips the half-screen
     * clip, so the whole screen is drawn once before the clip applies.
     */
    public boolean modeChanged;
    public int previousMode;
    /**
     * Set after paying in slot 0 of the mode 32 menu and cleared when card 2 opens mode 32. It
     * lowers the crew price offered in slot 1 from 10 to 5, and it changes which priceEach value
     * mode 41 handles in its first branch.
     */
    public boolean discounted = false;
    /**
     * While true, drawScene skips the mode's own drawing and update returns at once. In this class
     * it is cleared by drawDialog's key handling and timers and by loadCity.
     */
    public boolean dialogOpen;
    /**
     * Buffers holding the dialog's two lines. setTitle and setMessage overwrite them in place.
     */
    private StringBuffer messageTitle = new StringBuffer();
    private StringBuffer messageText = new StringBuffer();
    /**
     * Combined length of title and message when the dialog opened. Dialogs that close by
     * themselves stay for textLength + 7 frames.
     */
    private int textLength;
    /**
     * Width of one glyph in the canvas font. Menus are sized as if every character had this width;
     * for example, the action menus are 26 + 4 * charWidth pixels wide.
     */
    public static final int charWidth = GameCanvas.font.stringWidth("\u653b");
    /**
     * Selects drawDialog's behaviour. Callers set it just before or just after showDialog; either
     * order works because drawDialog reads it only after the caller's code has run.
     */
    public int dialogState;
    /**
     * Offset added to image 140 for the portrait drawn beside the dialog on the sea map.
     */
    public int dialogPhase = 0;
    /**
     * True after enterCity, when mode 16 shows the sea map with the moving ship, daily ticks and
     * weather. loadCity sets it false, and mode 16 then shows the port slot row instead.
     */
    boolean inCity = false;
    /**
     * Counts update calls after setMode or showDialog; update does nothing until the count reaches
     * 3.
     */
    private int inputDelay = 0;
    /**
     * Frames since the last day tick on the sea map; every 50 frames of mode 16 advance the date
     * by one day.
     */
    private int hourTick;
    /**
     * Frames spent with no food while owning neither item 8 nor item 10; past 50, one crew member
     * is lost.
     */
    private int hungerCounter;
    /**
     * Month lengths indexed by date[1] - 1. February always has 28 days here.
     */
    private byte[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * 0 means clear, and 1 to 3 are set by setWeather. Values 2 and 3 double the daily food use,
     * and drawHud draws icon 177 + weatherType.
     */
    int weatherType = 0;
    /**
     * Frames until updateCamera next clears or rolls the weather.
     */
    private int idleTimer = 0;
    /**
     * Particle arrays, all replaced by setWeather with particleCount entries. particleSpeed comes
     * from randomInt(0, 1) and picks both the speed and the sprite.
     */
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeed;
    /**
     * Units chosen in the mode 57 menu: 5, 10 or the free capacity. The dialogState 4 handler
     * charges 5 gold per unit and adds the units to player.food.
     */
    private int sellAmount = 0;
    /**
     * Six characters that drawCharacterInfo reads as three two-character labels.
     */
    private String characterStatLabels = "\u8d44\u4ea7\u7235\u4f4d\u529f\u52cb";
    /**
     * Item index chosen in the rumour list. Mode 56 shows newsTexts line lineStart[28 +
     * selectedNews].
     */
    private int selectedNews = 0;
    /**
     * Date line built on entering mode 19 and typed out by that mode.
     */
    private String dateText;
    /**
     * Nine characters that drawCityInfo cuts into three three-character labels.
     */
    private String cityStatLabels = "\u5de5\u4e1a\u5ea6\u5546\u4e1a\u5ea6\u6295\u8d44\u989d";
    /**
     * List of small integers stored as chars. Mode 40 fills it with held slot numbers,
     * buildItemList with item indices for modes 53 and 84, and drawSeaMenu with ship indices for
     * mode 67. Its meaning therefore depends on which of these built it last.
     */
    public StringBuffer itemIds;
    /**
     * Number of entries in itemIds for the list and target modes. pageCount is the number of
     * five-row pages, and pageStart is the page shown.
     */
    private int itemCount;
    private int pageCount;
    private int pageStart;
    /**
     * Eight characters giving four two-character tab labels in drawCollection.
     */
    private String categoryLabels = "\u73cd\u79bd\u5f02\u517d\u5947\u5b9d\u4ed9\u8349";
    /**
     * Sixteen characters that drawShipInfo cuts into four four-character labels.
     */
    private String shipStatLabels = "\u8010\u4e45\u5ea6 \u6c34\u624b\u4eba\u6570 \u8f7d\u91cd  \u706b\u529b ";
    /**
     * True while the sea menu slides out after the back key.
     */
    private boolean closing = false;
    /**
     * Texts shown by drawNumberEntry; showPurchaseDialog sets them.
     */
    private StringBuffer promptText;
    private StringBuffer headingText;
    /**
     * Last value built by getInputNumber.
     */
    private int inputValue = 0;
    /**
     * Up to four entered digits, most significant first. -1 marks an empty place and ends the
     * number.
     */
    private int[] digitBuffer = new int[4];
    private int digitCount = 0;
    /**
     * Gold per unit for the current number entry.
     */
    private int priceEach = 0;
    /**
     * Chooses the sign drawn before the total in drawNumberEntry; showPurchaseDialog sets it
     * false.
     */
    private boolean buying = false;
    public TextLines newsTexts;
    public TextLines auxTexts;
    public TextLines characterNames;
    public TextLines itemNames;
    public TextLines itemDescriptions;
    public TextLines cityNames;
    public TextLines messages;
    /**
     * Index of the first wrapped row that drawTalkText shows. The dialogue modes advance it by 2
     * and the collection by 3.
     */
    private int firstRow;
    private int speakerId;
    private int speakerSide;
    /**
     * Result of TextLines.wrapText. Element 0 is the row count and element r + 1 is the character
     * count of row r, as drawTalkText and drawPagedList read it. Several modes share it, so each
     * text mode rebuilds it before drawing.
     */
    private byte[] lineLayout;
    private String talkText;
    /**
     * Characters drawn so far by the typing effect; drawTalkText adds one per call.
     */
    private int charsRevealed = 0;
    /**
     * Set by drawTalkText when the second shown row, or the text's last row, is drawn in full. The
     * dialogue modes page or leave only while it is set.
     */
    private boolean lineDone = false;
    private int portraitIndex;
    /**
     * Twelve ints bound as script array 6. The script menu reads the option count from entry 6 and
     * action ids from entry 8 upward, and writes the chosen option to entry 0.
     */
    private int[] scoreCounts;
    public TextLines actionNames;
    private int sceneCount;
    private int actorCount;
    /**
     * Image offset per actor; mode 24 draws image 140 + actorImages[speakerId].
     */
    private byte[] actorImages;
    private int segmentCount;
    private byte[] speakerIds;
    private byte[] speakerSides;
    /**
     * First segment of each scene, made unsigned when read. One segment index serves speakerIds,
     * speakerSides and the newsTexts lines alike.
     */
    private short[] lineStart;
    /**
     * Number of segments in each scene.
     */
    private byte[] sceneLineCounts;
    /**
     * Segment within the current scene, counted from 0.
     */
    private int segmentLine;
    private int sceneIndex;
    /**
     * Scene id passed to cityView.animate as the backdrop of port screens.
     */
    int selectedCity;
    /**
     * Portrait offset for the person met at the chosen slot, drawn as image 140 + npcPortrait.
     */
    int npcPortrait;
    /**
     * Both runners are given commands as array 3 and extraCommands as array 4. initPathFinder
     * builds pathFinder, and loadMapData builds mapLoader.
     */
    ScriptRunner pathFinder;
    ScriptRunner mapLoader;
    /**
     * Script input written before mapLoader.setNode or run. Entry 0 carries a code that differs by
     * caller: 0 from loadCity, 3 from enterCity, 5 and 7 from port cards, 6 after paying in mode
     * 32, 1 after selling goods 0, and the new rank after a promotion.
     */
    int[] commands = new int[4];
    /**
     * Entry 0 is tested when mode 24 starts. Entry 3 is the number of entries in the paged list of
     * mode 66.
     */
    int[] extraCommands = new int[4];

    /**
     * Stores the owner and creates the two prompt buffers. Every other reference field stays null
     * until it is assigned from outside this constructor.
     */
    public GameScreen(FrontEnd frontEnd)
    {
        game = frontEnd;
        promptText = new StringBuffer();
        headingText = new StringBuffer();
    }

    /**
     * Reads the graph for pathFinder: an unsigned count, count + 1 offsets, then link count + 1
     * bytes followed by two arrays of link-count bytes. With count 2 and offsets 0, 3, 5 the link
     * count is 5, so 6, 5 and 5 bytes follow. It must run before initPathFinder.
     */
    public final void readMapData(DataInputStream dis)
        throws IOException
    {
        nodeCount = dis.readUnsignedShort();
        nodeIndex = new short[nodeCount + 1];
        for(int i = 0; i <= nodeCount; i++)
        {
            nodeIndex[i] = dis.readShort();
        }

        // The final offset doubles as the length of the link arrays.
        linkCount = nodeIndex[nodeCount];
        nodeCosts = new byte[linkCount + 1];
        linkTargets = new byte[linkCount];
        linkWeights = new byte[linkCount];
        dis.readFully(nodeCosts);
        dis.readFully(linkTargets);
        dis.readFully(linkWeights);
    }

    /**
     * Switches to newMode and resets the counters every mode starts from; the switch then prepares
     * data for the modes that need it. Callers that set fields such as charsRevealed must do so
     * after this call, unless a case below already sets them.
     */
    public final void setMode(int newMode)
    {
        // previousMode lets detail screens return with setMode(previousMode).
        previousMode = mode;
        mode = newMode;
        modeChanged = true;
        frameCounter = 0;
        modeTicks = 0;
        animFrames = 0;
        cursor = 0;
        selectedIndex = 0;
        inputDelay = 0;
        switch(mode)
        {
        case 16:
            // Back in port, the slot highlight returns to the card chosen last, which drawScene
            // saved in lastSlot.
            if(!inCity)
            {
                cityView.selectedSlot = cityView.lastSlot;
                return;
            }
            break;

        case 19:
            firstRow = 0;
            dateText = (new StringBuffer()).append(ScriptRunner.date[0]).append("\u5e74").append(ScriptRunner.date[1]).append("\u6708").append(ScriptRunner.date[2] + 1).append("\u65e5\uff0c").append(messages.getLine(40)).toString();
            lineLayout = TextLines.wrapText(dateText, 236, 8);
            return;

        case 24:
            // Home music starts only when not on the sea map and when extraCommands[0] is 0.
            if(extraCommands[0] == 0 && !inCity)
            {
                GameCanvas.playSound(game.homeMusic);
            }
            // The reset dialogue state carries into case 34, which just returns.
            segmentLine = 0;
            charsRevealed = 0;
            lineDone = false;
            // fall through

        case 34:
            return;

        case 32:
            return;

        case 40:
            // Sell list: itemIds collects the held slot numbers with a non-zero count. For
            // example, counts {3, 0, 5, 0} give slots 0 and 2.
            cityView.cursor = 0;
            itemIds.delete(0, itemIds.length());
            for(int slot = 0; slot < 4; slot++)
            {
                if(player.slotCounts[slot] > 0)
                {
                    itemIds.append((char) slot);
                }
            }
            break;

        case 41:
            // Clears the digit entry so the number starts empty.
            inputValue = 0;
            digitCount = 0;
            for(int digit = 0; digit < digitBuffer.length; digit++)
            {
                digitBuffer[digit] = -1;
            }
            break;

        case 48:
            charsRevealed = 0;
            lineDone = false;
            return;

        case 53:
            // Rumour list built from Fleet.rumorFlags.
            buildItemList(Fleet.rumorFlags, 5);
            return;

        case 54:
            // cursor is 0 here, so this picks the first discovered item of category 0. If there is
            // none, selectedIndex stays 0 and lineLayout is left unchanged.
            if(findMatch(cursor, Fleet.itemCategory, Fleet.discovered) >= 0)
            {
                selectedIndex = findMatch(cursor, Fleet.itemCategory, Fleet.discovered);
                lineLayout = TextLines.wrapText(itemDescriptions.getLine(selectedIndex), 192, 8);
            }
            firstRow = 0;
            return;

        case 56:
            firstRow = 0;
            // News text for the rumour chosen in mode 53.
            lineLayout = TextLines.wrapText(newsTexts.getLine(lineStart[28 + selectedNews]), 192, 8);
            break;

        case 66:
            computeLinePages();
            return;

        case 71:
            // Empties imageBank's cache on entry.
            imageBank.clearCache();
            return;

        case 80:
        case 85:
        case 86:
        case 87:
        case 88:
            // Amount screens start at 0 with no arrow flash.
            cityView.amount = 0;
            cityView.arrowLeftTimer = 0;
            cityView.arrowRightTimer = 0;
            return;

        case 84:
            // List of new discoveries not yet reported.
            buildItemList(Fleet.newDiscoveries, 5);
            return;

        default:
            break;
        }
    }

    /**
     * Replaces the title in place, so the same buffer object is reused.
     */
    private void setTitle(String s)
    {
        messageTitle.delete(0, messageTitle.length());
        messageTitle.append(s);
    }

    private void setMessage(String s)
    {
        messageText.delete(0, messageText.length());
        messageText.append(s);
    }

    /**
     * Opens the message box with two lines and restarts its frame and input counters. The mode is
     * left unchanged and resumes when the box closes.
     */
    public final void showDialog(String title, String text)
    {
        setTitle(title);
        setMessage(text);
        textLength = messageTitle.length() + messageText.length();
        dialogOpen = true;
        inputDelay = 0;
        frameCounter = 0;
    }

    /**
     * Same steps as showDialog; used with dialogState 7.
     */
    public final void showPrompt(String title, String text)
    {
        setTitle(title);
        setMessage(text);
        textLength = messageTitle.length() + messageText.length();
        dialogOpen = true;
        inputDelay = 0;
        frameCounter = 0;
    }

    /**
     * Draws and runs the message box; what it does depends on inCity and dialogState. With inCity
     * set, states 0, 7 and 9 take a confirm or back choice, states 1, 10, 11 and 13 only close,
     * and states 8 and 12 close with -7. Otherwise the behaviour is chosen by mode, and state 12
     * closes by itself. showConfirm and showBack decide whether the left and right softkeys are
     * drawn.
     */
    private void drawDialog(Graphics g)
    {
        // showDialog zeroed this counter, so each key handler below waits until frame 2 of the
        // box.
        frameCounter++;
        boolean showConfirm = true;
        boolean showBack = true;
        if(inCity)
        {
            // On the sea map the scene, including the weather, keeps drawing under the box.
            camera.draw(g);
            player.drawPlayer(g);
            camera.drawOverlay(g);
            drawHud(g);
            drawParticles(g);
            switch(dialogState)
            {
            case 0:
                if(frameCounter >= 2)
                {
                    if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                    {
                        // State 0: confirm docks at player.destination through loadCity, and back
                        // closes the box and sets player.delay to 50.
                        loadCity(player.destination);
                    }
                    if(GameCanvas.keyCode == -7)
                    {
                        dialogOpen = false;
                        player.delay = 50;
                    }
                }
                break;

            case 1:
            case 10:
            case 11:
                showBack = false;
                if(frameCounter >= 2)
                {
                    if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                    {
                        dialogOpen = false;
                        player.delay = 50;
                    }
                    // In state 11, back offers item 10 through owner state 127 when neither item
                    // 10 nor item 8 is owned. The coloured label drawn further down marks this
                    // case.
                    if(dialogState == 11 && GameCanvas.keyCode == -7 && game.item10Owned < 1 && game.item8Owned < 1)
                    {
                        game.itemType = 10;
                        game.setNextState(127);
                    }
                }
                break;

            case 7:
                if(frameCounter >= 2)
                {
                    if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                    {
                        // State 7: confirm asks the owner for state 2 and returns to mode 16, and
                        // back reopens the mode 69 menu.
                        dialogOpen = false;
                        game.setNextState(2);
                        setMode(16);
                    }
                    if(GameCanvas.keyCode == -7)
                    {
                        dialogOpen = false;
                        setMode(69);
                    }
                }
                break;

            case 8:
                // State 8 closes only with back, and no confirm label is drawn.
                showConfirm = false;
                if(frameCounter >= 2 && GameCanvas.keyCode == -7)
                {
                    dialogOpen = false;
                    player.delay = 50;
                }
                break;

            case 9:
                if(frameCounter >= 2)
                {
                    if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                    {
                        // State 9: confirm runs map node 28 + player.discovery.
                        mapLoader.setNode(28 + player.discovery);
                        dialogOpen = false;
                    }
                    if(GameCanvas.keyCode == -7)
                    {
                        dialogOpen = false;
                        player.delay = 50;
                    }
                }
                break;

            case 12:
                // State 12 on the sea map closes with back.
                showConfirm = false;
                if(frameCounter >= 2 && GameCanvas.keyCode == -7)
                {
                    dialogOpen = false;
                }
                break;

            case 13:
                // State 13 closes with -6 only.
                showBack = false;
                if(frameCounter >= 2 && GameCanvas.keyCode == -6)
                {
                    dialogOpen = false;
                }
                break;

            default:
                break;
            }
            // Anchor 36 is BOTTOM|LEFT, so the portrait's lower edge rests on the box top at y
            // 212.
            g.drawImage(imageBank.getCachedImage(140 + dialogPhase), 4, 212, 36);
            drawFrame(g, 0, 212, 240, 108);
            g.setColor(0);
            String title = messageTitle.toString();
            String text = messageText.toString();
            g.drawString(title, 120, 229, 17);
            g.drawString(text, 120, 251, 17);
            // Divider between the text lines and the softkeys.
            g.setColor(12159317);
            g.drawLine(9, 281, 231, 281);
            g.setColor(0);
            if(showConfirm)
            {
                FrontEnd.drawLeftSoftkey("\u786e\u5b9a");
            }
            if(showBack)
            {
                FrontEnd.drawRightSoftkey("\u8fd4\u56de");
            }
            // Replaces the right softkey label for the item 10 offer handled above.
            if(dialogState == 11 && game.item10Owned < 1 && game.item8Owned < 1)
            {
                FrontEnd.drawRightSoftkey("\u6c38\u4e0d\u75b2\u52b3", 16711680, 16048051);
                return;
            }
        } else
        {
            if(dialogState == 12)
            {
                // Closes by itself; for example, a 4-character title and a 6-character message
                // close on frame 17. No key is read.
                if(frameCounter >= textLength + 3 + 4)
                {
                    dialogOpen = false;
                    return;
                }
                showConfirm = false;
                showBack = false;
            } else
            {
                // Off the sea map, the handler is chosen by mode first and by dialogState second.
                switch(mode)
                {
                case 20:
                    if(frameCounter >= 2)
                    {
                        switch(dialogState)
                        {
                        // Mode 20, state 7: confirm asks the owner for state 2, and back re-enters
                        // mode 20, which resets its cursor.
                        case 7:
                            if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                            {
                                dialogOpen = false;
                                game.setNextState(2);
                            }
                            if(GameCanvas.keyCode == -7)
                            {
                                dialogOpen = false;
                                setMode(20);
                            }
                            break;

                        default:
                            break;
                        }
                    }
                    break;

                case 32:
                    g.setColor(5799564);
                    g.fillRect(9, 242, 222, 69);
                    switch(dialogState)
                    {
                    case 2:
                        // State 2 is a notice that closes with confirm only.
                        if(frameCounter > 2 && (GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53))
                        {
                            dialogOpen = false;
                        }
                        showConfirm = true;
                        showBack = false;
                        break;

                    case 3:
                        if(frameCounter > 2)
                        {
                            if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                            {
                                // Price of the mode 32 slot 0 service: twice city stat 0, divided
                                // by 128; for example, 1000 gives 15. Paying sets discounted and
                                // queues map node 1 + city with command 6. Too little gold swaps
                                // in a state 2 notice.
                                int cost = (cityView.getStat(cityView.selectedIndex, 0) * 2) / 128;
                                if(player.gold >= cost)
                                {
                                    player.gold -= cost;
                                    discounted = true;
                                    dialogOpen = false;
                                    commands[0] = 6;
                                    mapLoader.setNode(1 + cityView.selectedIndex);
                                } else
                                {
                                    showDialog(messages.getLine(8), "");
                                    dialogState = 2;
                                }
                            }
                            if(GameCanvas.keyCode == -7)
                            {
                                dialogOpen = false;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                case 41:
                    // In mode 41 the box holds an error from number entry and closes by itself
                    // after textLength + 7 frames.
                    if(frameCounter >= textLength + 3 + 4)
                    {
                        dialogOpen = false;
                        return;
                    }
                    showConfirm = false;
                    showBack = false;
                    break;

                case 57:
                    switch(dialogState)
                    {
                    case 4:
                        if(frameCounter > 2)
                        {
                            if(GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53)
                            {
                                int cost = 5 * sellAmount;
                                if(sellAmount <= player.freeCapacity())
                                {
                                    if(player.gold >= cost)
                                    {
                                        player.gold -= cost;
                                        player.food += sellAmount;
                                        GameCanvas.playSound(game.soundTrade);
                                        setMode(57);
                                        startTalkText(messages.getLine(21), npcPortrait);
                                        dialogOpen = false;
                                    } else
                                    {
                                        showDialog(messages.getLine(8), "");
                                        dialogState = 5;
                                    }
                                } else
                                {
                                    showDialog(messages.getLine(9), "");
                                    dialogState = 6;
                                }
                            }
                            if(GameCanvas.keyCode == -7)
                            {
                                dialogOpen = false;
                            }
                        }
                        break;

                    case 5:
                    // Notices in states 5 and 6 close with confirm only.
                    case 6:
                        if(frameCounter > 2 && (GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53))
                        {
                            dialogOpen = false;
                        }
                        showConfirm = true;
                        showBack = false;
                        break;

                    default:
                        break;
                    }
                    break;

                case 80:
                    // Mode 80 notices close on confirm.
                    if(frameCounter > 2 && (GameCanvas.keyCode == -6 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53))
                    {
                        dialogOpen = false;
                    }
                    break;

                default:
                    break;
                }
            }
            drawFrame(g, 0, 212, 240, 108);
            g.setColor(0);
            String title = messageTitle.toString();
            String text = messageText.toString();
            g.drawString(title, 120, 229, 17);
            g.drawString(text, 120, 251, 17);
            g.setColor(12159317);
            g.drawLine(9, 281, 231, 281);
            g.setColor(0);
            if(showConfirm)
            {
                FrontEnd.drawLeftSoftkey("\u786e\u5b9a");
            }
            if(showBack)
            {
                FrontEnd.drawRightSoftkey("\u8fd4\u56de");
            }
        }
    }

    /**
     * Draws s four times, one pixel off on each side in a dark colour, then once on top in a light
     * colour, giving a one-pixel outline. drawShadowText does the same with colours chosen by the
     * caller.
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor)
    {
        g.setColor(9062144);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(16776192);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Builds a box from three images (129 for corners, 130 for the vertical sides, 131 for the
     * horizontal edges) over a filled inner rectangle inset by 4. The sides are tiled under a
     * clip, so the last tile is cut at the corner. At the end the clip is reset to the whole 240 x
     * 320 screen, discarding any clip the caller had set.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        // Fetched only to read the corner size from currentImage.
        imageBank.getCachedImage(129);
        int cornerWidth = imageBank.currentImage.getWidth();
        int cornerHeight = imageBank.currentImage.getHeight();
        g.setColor(16048051);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
        imageBank.getCachedImage(130);
        int sideWidth = imageBank.currentImage.getWidth();
        int sideHeight = imageBank.currentImage.getHeight();
        int sideY = y + cornerHeight;
        // The clip keeps the tiled sides between the corners. For example, with y 212, height 108
        // and 8-pixel corners, the sides fill y 220 to 311.
        g.setClip(x, sideY, width, height - cornerHeight * 2);
        for(; sideY < y + height - cornerHeight; sideY += sideHeight)
        {
            g.drawImage(imageBank.currentImage, x, sideY, 20);
            GameCanvas.drawTransformed(imageBank.currentImage, x + width - sideWidth, sideY, 2);
        }

        imageBank.getCachedImage(131);
        int edgeWidth = imageBank.currentImage.getWidth();
        int edgeHeight = imageBank.currentImage.getHeight();
        int edgeX = x + cornerWidth;
        g.setClip(edgeX, y, width - cornerWidth * 2, height);
        for(; edgeX < x + width - cornerWidth; edgeX += edgeWidth)
        {
            g.drawImage(imageBank.currentImage, edgeX, y, 20);
            GameCanvas.drawTransformed(imageBank.currentImage, edgeX, y + height - edgeHeight, 3);
        }

        // Corners go last and unclipped, so they cover the ends of the tiled edges.
        g.setClip(0, 0, 240, 320);
        imageBank.getCachedImage(129);
        g.drawImage(imageBank.currentImage, x, y, 20);
        GameCanvas.drawTransformed(imageBank.currentImage, x + width - cornerWidth, y, 2);
        GameCanvas.drawTransformed(imageBank.currentImage, x, y + height - cornerHeight, 1);
        GameCanvas.drawTransformed(imageBank.currentImage, x + width - cornerWidth, y + height - cornerHeight, 3);
    }

    /**
     * Per-frame drawing entry that also handles keys for most modes. The labelled switch lets a
     * handler leave with break scene, which skips the rest of that mode's drawing for the frame.
     * If a handler opens a dialog, the check after the switch draws it in the same frame.
     */
    public final void drawScene(Graphics g)
    {
        if(!dialogOpen)
        {
            scene:
            switch(mode)
            {
            case 16:
                // Sea branch of mode 16. Without item 1, the owner is sent to state 127 before
                // anything is drawn.
                if(inCity)
                {
                    if(game.item1Owned < 1)
                    {
                        game.itemType = 1;
                        game.setNextState(127);
                        return;
                    }
                    camera.draw(g);
                    player.drawPlayer(g);
                    camera.drawOverlay(g);
                    drawHud(g);
                    drawParticles(g);
                    // One day passes every 50 frames; everything up to the food check below runs
                    // once per day.
                    hourTick++;
                    if(hourTick == 50)
                    {
                        hourTick = 0;
                        for(int city = 0; city < cityView.cityCount; city++)
                        {
                            // Stat 2 at 10000 or more converts into growth: +50 to stat 1, +100 to
                            // stat 0 and -10000 from stat 2. The stats are written directly at
                            // index city * 3 + k.
                            if(cityView.getStat(city, 2) >= 10000)
                            {
                                cityView.stats[city * 3 + 1] += 50;
                                cityView.stats[city * 3] += 100;
                                cityView.stats[city * 3 + 2] -= 10000;
                            }
                            // Stats 0 and 1 are capped at 9999.
                            if(cityView.getStat(city, 0) > 9999)
                            {
                                cityView.stats[city * 3] = 9999;
                            }
                            if(cityView.getStat(city, 1) > 9999)
                            {
                                cityView.stats[city * 3 + 1] = 9999;
                            }
                        }

                        ScriptRunner.date[2]++;
                        // Daily food use is one unit per 20 crew, at least 1; for example, 45 crew
                        // use 2, or 4 when weatherType is 2 or 3. Owning item 7 or item 9 resets
                        // food to 10 instead.
                        int foodUse = player.crew[0] / 20;
                        if(foodUse < 1)
                        {
                            foodUse = 1;
                        }
                        if(weatherType < 2)
                        {
                            if(game.item7Owned < 1 && game.item9Owned < 1)
                            {
                                player.food -= foodUse;
                            } else
                            {
                                player.food = 10;
                            }
                        } else
                        if(game.item7Owned < 1 && game.item9Owned < 1)
                        {
                            player.food -= foodUse << 1;
                        } else
                        {
                            player.food = 10;
                        }
                        if(player.food <= 0)
                        {
                            player.food = 0;
                        }
                        // The warning fires only when food lands exactly on 2; for example,
                        // dropping from 5 to 1 skips it.
                        if(player.food == 2)
                        {
                            dialogState = 10;
                            showDialog("\u98df\u6c34\u5feb\u8017\u5c3d\u4e86\uff01", "\u627e\u4e2a\u6e2f\u53e3\u8865\u7ed9\u5427\u3002");
                            dialogPhase = 2;
                        }
                        // date[2] counts days from 0, so in a 31-day month a day index of 31
                        // starts the next month.
                        if(ScriptRunner.date[2] >= daysPerMonth[ScriptRunner.date[1] - 1])
                        {
                            ScriptRunner.date[2] = 0;
                            ScriptRunner.date[1]++;
                            // Each month every city's price level moves 3 toward 100 and stops
                            // there: 130 becomes 127, 71 becomes 74, and 99 becomes 100.
                            for(int city = 0; city < cityView.cityCount; city++)
                            {
                                if(cityView.levels[city] >= 100)
                                {
                                    cityView.levels[city] -= 3;
                                    if(cityView.levels[city] < 100)
                                    {
                                        cityView.levels[city] = 100;
                                    }
                                } else
                                {
                                    cityView.levels[city] += 3;
                                    if(cityView.levels[city] > 100)
                                    {
                                        cityView.levels[city] = 100;
                                    }
                                }
                            }

                            // Monthly wages are 5 per crew member, and interest is 1% of the
                            // deposit rounded down, so a deposit of 250 earns 2. The summary uses
                            // dialogState 12, so it closes by itself.
                            int wages = player.crew[0] * 5;
                            int interest = player.deposit / 100;
                            player.deposit += interest;
                            player.gold -= wages;
                            dialogState = 12;
                            showDialog("", (new StringBuffer()).append("\u652f\u4ed8\u5de5\u8d44").append(wages).append("\u4e24").toString());
                            if(interest > 0)
                            {
                                setTitle((new StringBuffer()).append("\u6536\u5230").append(formatMoney(interest)).append("\u4e24\u606f\u94b1").toString());
                            }
                            // Unpaid wages are not carried over: gold is set to 0 and the message
                            // replaced.
                            if(player.gold < 0)
                            {
                                setMessage("\u6ca1\u94b1\u652f\u4ed8\u5de5\u8d44");
                                player.gold = 0;
                            }
                            // Month 13 wraps to 1 and advances date[0] and date[4] together.
                            if(ScriptRunner.date[1] == 13)
                            {
                                ScriptRunner.date[1] = 1;
                                ScriptRunner.date[0]++;
                                ScriptRunner.date[4]++;
                            }
                        }
                    }
                    // Runs every frame, not once a day. With no food and neither item 8 nor item
                    // 10, hungerCounter grows by one per frame, and one crew member is lost after
                    // 51 frames.
                    if(player.food <= 0)
                    {
                        if(game.item8Owned < 1 && game.item10Owned < 1)
                        {
                            hungerCounter++;
                        } else
                        {
                            hungerCounter = 0;
                        }
                        player.food = 0;
                    }
                    if(hungerCounter > 50)
                    {
                        player.crew[0]--;
                        hungerCounter = 0;
                        // Losing the last crew member switches to mode 19 and plays
                        // game.gameOverMusic.
                        if(player.crew[0] <= 0)
                        {
                            player.crew[0] = 0;
                            setMode(19);
                            GameCanvas.playSound(game.gameOverMusic);
                            break;
                        }
                        // The notice appears only when the remaining crew count is even, so on
                        // every second loss.
                        if((player.crew[0] & 1) == 0)
                        {
                            dialogState = 11;
                            showDialog("\u7531\u4e8e\u75b2\u52b3\u8fc7\u5ea6\uff0c", "\u6709\u6c34\u624b\u8fc7\u4e16\u4e86\u3002");
                            dialogPhase = 2;
                        }
                    }
                    break;
                }
                // Port branch of mode 16: the slot row, one card per slot. Keys wait for frame 2,
                // and only the frames before that advance frameCounter here.
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                {
                    TradePanel panel = cityView;
                    if(frameCounter < 2)
                    {
                        frameCounter++;
                        panel.drawSlots(g);
                    } else
                    {
                        switch(GameCanvas.keyCode)
                        {
                        case -6:
                        case -5:
                        case 53:
                        {
                            int slot = panel.selectedSlot;
                            // The card id in the chosen slot decides the next screen. Most cards
                            // store the card, backdrop scene and portrait, then enter their mode.
                            int card = panel.cardIdAt(slot);
                            switch(card)
                            {
                            case 1:
                                // Card 1 passes the choice to the city's script with command 5 and
                                // runs it at once. The slot data is stored only if the script
                                // switched to mode 38.
                                commands[0] = 5;
                                mapLoader.setNode(1 + panel.selectedIndex);
                                mapLoader.run();
                                if(mode == 38)
                                {
                                    panel.slotIndex = card;
                                    selectedCity = panel.sceneOf(slot);
                                    npcPortrait = panel.portraitOf(slot);
                                }
                                break;

                            case 2:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(32);
                                discounted = false;
                                startTalkText("\u559d\u70b9\u4ec0\u4e48\u4e48\uff1f", 4);
                                break;

                            case 3:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(35);
                                break;

                            case 4:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(33);
                                break;

                            case 5:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(34);
                                startTalkText("\u6211\u4eec\u4ef7\u683c\u5f88\u516c\u9053\u3002", 9);
                                break;

                            case 6:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(36);
                                break;

                            case 8:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(37);
                                startTalkText("\u8981\u51fa\u6d77\u4e48\uff1f\u53ef\u5f97\u4ed4\u7ec6\u51c6\u5907\u597d\u54e6\u3002", 8);
                                break;

                            case 9:
                                // Cards 9 and 22 store the city index in slotIndex instead of the
                                // card id.
                                panel.slotIndex = panel.selectedIndex;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(20);
                                break;

                            case 10:
                                panel.slotIndex = card;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(81);
                                // Card 10 enters mode 81, then runs the city's script with command
                                // 7 and city stat 0 in commands[1].
                                commands[0] = 7;
                                commands[1] = panel.getStat(panel.selectedIndex, 0);
                                mapLoader.setNode(1 + panel.selectedIndex);
                                mapLoader.run();
                                break;

                            case 22:
                                panel.slotIndex = panel.selectedIndex;
                                selectedCity = panel.sceneOf(slot);
                                npcPortrait = panel.portraitOf(slot);
                                setMode(55);
                                break;

                            default:
                                break;
                            }
                            // Saves the chosen slot so setMode(16) can restore it, and restarts
                            // the highlight at slot 0 for the next screen.
                            panel.lastSlot = panel.selectedSlot;
                            panel.selectedSlot = 0;
                            break;
                        }

                        case -4:
                        case 54:
                            GameCanvas.playSound(game.soundCursor);
                            // Moves right only onto a slot below 8 that holds a card; otherwise
                            // the step is undone.
                            panel.selectedSlot++;
                            if(mode == 16)
                            {
                                if(panel.selectedSlot < 8 && panel.cardIdAt(panel.selectedSlot) != 0)
                                {
                                    panel.drawSlots(g);
                                    break;
                                }
                                panel.selectedSlot--;
                                panel.drawSlots(g);
                                break;
                            }
                            if(panel.selectedSlot < 8 && panel.getSlotCode(panel.selectedSlot) != 0)
                            {
                                panel.drawSlots(g);
                                break;
                            }
                            panel.selectedSlot--;
                            panel.drawSlots(g);
                            break;

                        case -3:
                        case 52:
                            GameCanvas.playSound(game.soundCursor);
                            panel.selectedSlot--;
                            if(panel.selectedSlot < 0)
                            {
                                panel.selectedSlot = 0;
                            }
                            panel.drawSlots(g);
                            break;

                        default:
                            panel.drawSlots(g);
                            break;
                        }
                    }
                }
                // Header with portrait, age, gold and year, drawn over the slot row.
                drawCityHeader(g);
                break;

            case 19:
                // Game over: back asks the owner for state 2 at any time.
                if(GameCanvas.keyCode == -7)
                {
                    game.setNextState(2);
                }
                frameCounter++;
                camera.draw(g);
                player.drawPlayer(g);
                drawParticles(g);
                g.setColor(0);
                // Black bars close in by 8 pixels per frame from top and bottom, for example 40
                // pixels on frame 5, until each is 64 tall. The date line is then typed in white
                // between them.
                if(frameCounter << 3 < 64)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, frameCounter << 3);
                    g.fillRect(0, 320 - (frameCounter << 3), 240, frameCounter << 3);
                } else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 64);
                    g.fillRect(0, 256, 240, 64);
                    drawTalkText(g, dateText, 2, 84, 16777215, true, 4);
                }
                FrontEnd.drawRightSoftkey("\u7ed3\u675f", 16503595, 3887717);
                break;

            case 20:
                // On the sea map mode 20 shows the sliding sea menu; in port it shows the
                // four-icon menu.
                if(inCity)
                {
                    camera.draw(g);
                    player.drawPlayer(g);
                    camera.drawOverlay(g);
                    drawHud(g);
                    drawSeaMenu(g);
                    break;
                }
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                drawCityHeader(g);
                drawFourOptionMenu(g);
                break;

            case 22:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                break;

            case 23:
                drawBackground(g);
                break;

            case 24:
            {
                // Scene dialogue. Once lineDone is set, confirm pages two rows at a time. After a
                // segment's last row it moves to the scene's next segment, and after the last
                // segment it returns to mode 16 and runs the map script. Back skips the rest of
                // the scene, also only once lineDone is set.
                switch(GameCanvas.keyCode)
                {
                case -7:
                    if(lineDone)
                    {
                        returnToCity();
                    }
                    break;

                case -6:
                case -5:
                case 53:
                    if(lineDone)
                    {
                        firstRow += 2;
                        charsRevealed = 0;
                        if(firstRow >= lineLayout[0])
                        {
                            segmentLine++;
                            lineDone = false;
                            if(segmentLine < sceneLineCounts[sceneIndex])
                            {
                                // A scene's segments are stored consecutively from
                                // lineStart[sceneIndex], so a segment and its newsTexts line share
                                // one index.
                                speakerId = speakerIds[lineStart[sceneIndex] + segmentLine];
                                speakerSide = speakerSides[lineStart[sceneIndex] + segmentLine];
                                talkText = null;
                                lineLayout = null;
                                talkText = (new StringBuffer()).append(characterNames.getLine(speakerId)).append("\uff1a").append(newsTexts.getLine(lineStart[sceneIndex] + segmentLine)).toString();
                                // Speaker name, separator and line are wrapped together at the
                                // narrow dialogue width.
                                lineLayout = TextLines.wrapText(talkText, 100, 7);
                                firstRow = 0;
                            } else
                            {
                                returnToCity();
                            }
                            lineDone = false;
                        }
                    }
                    break;

                default:
                    break;
                }
                // Speaker side 0 limits drawing to the lower half and side 1 to the upper half,
                // except on the first frame after setMode.
                if(!modeChanged)
                {
                    if(speakerSide == 0)
                    {
                        g.setClip(0, 160, 240, 320);
                    } else
                    {
                        g.setClip(0, 0, 240, 160);
                    }
                } else
                {
                    modeChanged = false;
                }
                if(inCity)
                {
                    camera.draw(g);
                    player.drawPlayer(g);
                    drawParticles(g);
                } else
                {
                    drawBackground(g);
                    cityView.animate(selectedCity, 115);
                }
                int portraitX;
                int portraitY;
                int textX;
                int textY;
                if(speakerSide == 0)
                {
                    portraitX = 40;
                    portraitY = 272;
                    textX = 70;
                    textY = 252;
                } else
                {
                    portraitX = 200;
                    portraitY = 48;
                    textX = 35;
                    textY = 28;
                }
                // A negative speakerId draws no portrait.
                if(speakerId >= 0)
                {
                    g.drawImage(imageBank.getCachedImage(140 + actorImages[speakerId]), portraitX, portraitY, 3);
                }
                drawTalkText(g, talkText, textX, textY, 16777215, true, 2);
                g.setClip(0, 0, 240, 320);
                break;
            }

            case 32:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                cityView.drawSlots(g);
                g.drawImage(imageBank.getCachedImage(140 + npcPortrait), 200, 48, 3);
                // The map script runs every frame of mode 32.
                mapLoader.run();
                break;

            // Modes 33 and 34 only draw here; update reads their keys.
            case 33:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                g.drawImage(imageBank.getCachedImage(140 + npcPortrait), 200, 48, 3);
                cityView.drawSlots(g);
                break;

            case 34:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                g.drawImage(imageBank.getCachedImage(140 + npcPortrait), 200, 48, 3);
                cityView.drawSlots(g);
                break;

            // These modes draw the backdrop, slot row and portrait. Keys for 36, 38 and 81 are
            // handled in update.
            case 35:
            case 36:
            case 38:
            case 81:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                cityView.drawSlots(g);
                g.drawImage(imageBank.getCachedImage(140 + npcPortrait), 200, 48, 3);
                break;

            case 37:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                g.drawImage(imageBank.getCachedImage(140 + npcPortrait), 200, 48, 3);
                cityView.drawSlots(g);
                break;

            case 39:
                drawBackground(g);
                cityView.drawItemList(g, true);
                break;

            case 40:
                drawBackground(g);
                cityView.drawItemList(g, false);
                break;

            case 41:
                drawNumberEntry(g);
                break;

            case 48:
                // Talk box. It leaves for previousMode on the frame after drawTalkText reports the
                // shown rows complete, earlier on back, or when confirm pages past the last row.
                // Returning to mode 16 also refreshes selectedCity from the panel.
                if(lineDone)
                {
                    if(previousMode == 16)
                    {
                        selectedCity = cityView.getSceneId();
                    }
                    setMode(previousMode);
                    return;
                }
                if(frameCounter < 2)
                {
                    frameCounter++;
                } else
                {
                    switch(GameCanvas.keyCode)
                    {
                    case -7:
                        if(previousMode == 16)
                        {
                            selectedCity = cityView.getSceneId();
                        }
                        setMode(previousMode);
                        break;

                    case -6:
                    case -5:
                    case 53:
                        firstRow += 2;
                        charsRevealed = 0;
                        if(firstRow >= lineLayout[0])
                        {
                            if(previousMode == 16)
                            {
                                selectedCity = cityView.getSceneId();
                            }
                            setMode(previousMode);
                        }
                        break;

                    default:
                        break;
                    }
                }
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                // Typed in two rows beside the portrait at the top right.
                drawTalkText(g, talkText, 35, 28, 16777215, true, 2);
                g.drawImage(imageBank.getCachedImage(140 + portraitIndex), 200, 48, 3);
                break;

            case 50:
                drawCharacterInfo(g);
                break;

            case 51:
                drawShipInfo(g);
                break;

            case 52:
                drawCityInfo(g);
                break;

            case 53:
                drawRumorList(g);
                break;

            case 54:
                drawCollection(g);
                break;

            case 55:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                drawCityHeader(g);
                drawSixOptionMenu(g);
                break;

            case 56:
                switch(GameCanvas.keyCode)
                {
                case -7:
                    cityView.selectedSlot = cityView.lastSlot;
                    setMode(previousMode);
                    break;

                default:
                    break;
                }
                // News detail: back restores the saved slot and returns. The text is drawn in
                // full, up to five rows from firstRow.
                g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
                g.drawImage(imageBank.getCachedImage(128), 120, 14, 17);
                drawShadowText(g, (new StringBuffer()).append(itemNames.getLine(selectedNews)).append("\u4f20\u95fb").toString(), 120, 14, 16763227, 3886181, 17);
                g.drawImage(imageBank.getCachedImage(123), 120, 34, 17);
                drawTalkText(g, newsTexts.getLine(lineStart[28 + selectedNews]), 27, 109, 14221039, false, 5);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;

            case 57:
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                g.drawImage(imageBank.getCachedImage(140 + npcPortrait), 200, 48, 3);
                drawFiveOptionMenu(g);
                break;

            case 64:
                // Inventory screen, drawn by player between beginDraw and endDraw.
                player.beginDraw();
                player.drawInventory(g);
                player.endDraw();
                break;

            case 65:
            {
                drawBackground(g);
                cityView.animate(selectedCity, 115);
                // Caption. An ellipse grows by 4 pixels of radius per frame until frameCounter
                // reaches 13 (16 * 13 > 200), and the text is then typed across it. Once
                // charsRevealed passes the text length + 4, the ellipse shrinks by 4 per frame,
                // and the mode returns to the city at radius 0.
                int radius;
                if(16 * frameCounter <= 200)
                {
                    frameCounter++;
                    radius = 4 * frameCounter;
                } else
                if(charsRevealed >= talkText.length() + 4)
                {
                    modeTicks++;
                    radius = 4 * (frameCounter - modeTicks);
                    if(radius <= 0)
                    {
                        returnToCity();
                    }
                } else
                {
                    radius = 4 * frameCounter;
                }
                g.setColor(15850672);
                // The ellipse is twice as wide as tall and centred on (120, 160).
                g.fillArc(120 - radius * 2, 160 - radius, radius * 4, radius * 2, 0, 360);
                g.setColor(12159317);
                g.drawArc(120 - radius * 2, 160 - radius, radius * 4, radius * 2, 0, 360);
                if(16 * frameCounter >= 200)
                {
                    // The shift binds after the subtraction, so this is (240 - length * charWidth)
                    // / 2; for example, 6 characters 12 pixels wide start at x 84.
                    int textX = 240 - talkText.length() * charWidth >> 1;
                    g.setColor(12159317);
                    // Reveals one more character per frame and holds the full text for 4 frames.
                    // After that the text is not drawn while the ellipse shrinks.
                    if(charsRevealed <= talkText.length())
                    {
                        if(charsRevealed != 0 && talkText != "")
                        {
                            g.drawSubstring(talkText, 0, charsRevealed, textX, 149, 20);
                        }
                    } else
                    if(charsRevealed <= talkText.length() + 4)
                    {
                        g.drawString(talkText, textX, 149, 20);
                    }
                    charsRevealed++;
                }
                break;
            }

            case 66:
                drawPagedList(g);
                break;

            case 67:
            {
                camera.draw(g);
                player.drawPlayer(g);
                drawHud(g);
                drawParticles(g);
                // Target choice among the ships gathered by drawSeaMenu; confirm calls
                // player.engage with the chosen ship index.
                switch(GameCanvas.keyCode)
                {
                case -7:
                    setMode(20);
                    break;

                case -6:
                case -5:
                case 53:
                    if(itemCount > 0)
                    {
                        player.engage(itemIds.charAt(cursor), 1);
                    }
                    break;

                case -4:
                case -2:
                case 54:
                case 56:
                    GameCanvas.playSound(game.soundCursor);
                    cursor = GameCanvas.nextIndex(cursor, itemCount, false);
                    break;

                case -3:
                case -1:
                case 50:
                case 52:
                    GameCanvas.playSound(game.soundCursor);
                    cursor = GameCanvas.prevIndex(cursor, itemCount, false);
                    break;

                default:
                    break;
                }
                frameCounter++;
                char target = itemIds.charAt(cursor);
                int targetX = player.getPosition(target, 0);
                int targetY = player.getPosition(target, 1);
                // The marker switches between images 31 and 30 every 4 frames.
                int blink = (frameCounter & 7) > 3 ? 0 : 1;
                g.drawImage(player.sprites.getCachedImage(blink + 30), targetX, targetY, 3);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;
            }

            case 68:
                camera.draw(g);
                camera.drawOverlay(g);
                drawHud(g);
                drawActionMenu(g);
                FrontEnd.drawLeftSoftkey("", 16503595, 3887717);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;

            case 69:
                camera.draw(g);
                camera.drawOverlay(g);
                drawHud(g);
                drawAltMenu(g);
                FrontEnd.drawLeftSoftkey("", 16503595, 3887717);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;

            case 71:
                // Back returns to the action menu of mode 68.
                if(GameCanvas.keyCode == -7)
                {
                    setMode(68);
                }
                g.drawImage(imageBank.getCachedImage(213), 120, 0, 17);
                FrontEnd.drawLeftSoftkey("", 16503595, 3887717);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;

            case 72:
                drawScriptMenu(g);
                break;

            case 73:
            {
                // Discovery banner. It slides in from the right over frames 1 to 7 (offset 105
                // down to 15), holds through frame 23, slides out left through frame 31, and
                // returns to mode 16 at frame 32.
                frameCounter++;
                int offset;
                if(frameCounter < 8)
                {
                    offset = (8 - frameCounter) * 120 / 8;
                } else
                if(frameCounter < 24)
                {
                    offset = 0;
                } else
                {
                    if(frameCounter >= 32)
                    {
                        setMode(16);
                        break;
                    }
                    offset = -(frameCounter - 8 - 16) * 120 / 8;
                }
                camera.draw(g);
                camera.drawOverlay(g);
                drawHud(g);
                drawParticles(g);
                // Icon and name come from player.discovery.
                int icon = 103 + Fleet.itemIcon[player.discovery];
                int left = offset + 30;
                drawFrame(g, left, 78, 180, 124);
                g.setColor(12159317);
                g.drawLine(left + 9, 131, left + 180 - 9, 131);
                g.setColor(0);
                g.drawString((new StringBuffer()).append("\u53d1\u73b0").append(itemNames.getLine(player.discovery)).append("\uff01").toString(), offset + 120, 94, 17);
                g.drawImage(imageBank.getCachedImage(icon), offset + 120, 161, 3);
                break;
            }

            case 80:
            {
                // Buy or sell amount screen, entered from modes 39 and 40.
                TradePanel panel = cityView;
                frameCounter++;
                int key = GameCanvas.keyCode;
                // For the four arrow codes, GameCanvas.keyPressed takes the place of keyCode; back
                // and confirm are read from keyCode.
                switch(GameCanvas.keyPressed)
                {
                case -4:
                case -3:
                case 52:
                case 54:
                    key = GameCanvas.keyPressed;
                    break;

                default:
                    break;
                }
                switch(key)
                {
                case -7:
                    setMode(previousMode);
                    break scene;

                case -6:
                case -5:
                case 53:
                {
                    int goods;
                    int price;
                    // previousMode 39 means buying from the city's list: goods come from the goods
                    // on sale and use the buy price. Any other previous mode means selling from the
                    // held slot chosen in mode 40, with goods from the slot item at the sell
                    // price.
                    if(previousMode == 39)
                    {
                        goods = panel.saleGoodsAt(panel.cursor);
                        price = cityView.priceOf(goods, true);
                    } else
                    {
                        goods = player.slotItems[itemIds.charAt(panel.cursor)];
                        price = cityView.priceOf(goods, false);
                    }
                    if(frameCounter > 2)
                    {
                        // Confirm is ignored during the first two frames. After that, confirm with
                        // amount 0 leaves drawScene without drawing the panel for this frame.
                        if(panel.amount != 0)
                        {
                            if(previousMode == 39)
                            {
                                // A purchase must pass player.canAdd; otherwise a notice opens
                                // over this mode. A successful purchase costs amount * price and
                                // raises the city's price level by 1, capped at 130.
                                if(player.canAdd(goods, panel.amount))
                                {
                                    player.gold -= panel.amount * price;
                                    panel.levels[panel.selectedIndex]++;
                                    GameCanvas.playSound(game.soundTrade);
                                    if(panel.amount != 0)
                                    {
                                        if(panel.levels[panel.selectedIndex] > 130)
                                        {
                                            panel.levels[panel.selectedIndex] = 130;
                                        }
                                        setMode(previousMode);
                                        break scene;
                                    }
                                    break;
                                }
                                showDialog("\u53ea\u80fd\u88c5\u56db\u79cd\u8d27\u7269", "");
                                break;
                            }
                            // Selling removes the goods and pays amount * price. Selling goods 0
                            // also queues the city's script with command 1. The price level falls
                            // by 1, with a floor of 70.
                            player.removeItem(goods, panel.amount);
                            player.gold += panel.amount * price;
                            if(panel.amount != 0)
                            {
                                GameCanvas.playSound(game.soundTrade);
                                if(goods == 0)
                                {
                                    commands[0] = 1;
                                    mapLoader.setNode(1 + panel.selectedIndex);
                                }
                                panel.levels[panel.selectedIndex]--;
                                if(panel.levels[panel.selectedIndex] < 70)
                                {
                                    panel.levels[panel.selectedIndex] = 70;
                                }
                            }
                            setMode(previousMode);
                        }
                        break scene;
                    }
                    break;
                }

                case -4:
                case 54:
                {
                    // Buying is limited by gold and free capacity. With price 30 and 100 gold, an
                    // amount of 3 is allowed and a step to 4 is undone.
                    panel.amount++;
                    if(previousMode == 39)
                    {
                        int buyGoods = panel.saleGoodsAt(panel.cursor);
                        int buyPrice = cityView.priceOf(buyGoods, true);
                        if(panel.amount * buyPrice > player.gold)
                        {
                            panel.amount--;
                            break;
                        }
                        if(panel.amount > player.freeCapacity())
                        {
                            panel.amount--;
                            break;
                        }
                        panel.arrowRightTimer = 4;
                        break;
                    }
                    // Selling is limited by player.getCapacity for the held goods.
                    short heldGoods = player.slotItems[itemIds.charAt(panel.cursor)];
                    if(panel.amount > player.getCapacity(heldGoods))
                    {
                        panel.amount--;
                        break;
                    }
                    panel.arrowRightTimer = 4;
                    break;
                }

                case -3:
                case 52:
                    panel.amount--;
                    if(panel.amount < 0)
                    {
                        panel.amount = 0;
                        break;
                    }
                    panel.arrowLeftTimer = 4;
                    break;

                default:
                    break;
                }
                int goods;
                int price;
                if(previousMode == 39)
                {
                    goods = panel.saleGoodsAt(panel.cursor);
                    price = panel.priceOf(goods, true);
                } else
                {
                    goods = player.slotItems[itemIds.charAt(panel.cursor)];
                    price = panel.priceOf(goods, false);
                }
                drawFrame(g, 0, 172, 240, 148);
                g.setColor(0);
                g.drawString(panel.texts.getLine(goods), 15, 186, 20);
                g.drawString((new StringBuffer()).append("\u4ef7\u683c").append(price).append("  ").append(panel.levels[panel.selectedIndex]).append("%").toString(), 15 + charWidth * 3 + 5, 186, 20);
                // Arrow flash: a timer of 4 counts down one per frame and shifts the arrow by 2
                // pixels on its odd values, 3 and 1.
                int leftShift = 0;
                if(panel.arrowLeftTimer > 0)
                {
                    if((panel.arrowLeftTimer & 1) == 1)
                    {
                        leftShift = 2;
                    }
                    panel.arrowLeftTimer--;
                }
                g.drawImage(imageBank.getCachedImage(121), 16 - leftShift, 210, 20);
                int rightShift = 0;
                if(panel.arrowRightTimer > 0)
                {
                    if((panel.arrowRightTimer & 1) == 1)
                    {
                        rightShift = 2;
                    }
                    panel.arrowRightTimer--;
                }
                GameCanvas.drawMirrored(imageBank.getCachedImage(121), rightShift + 224, 210, 24);
                g.drawString((new StringBuffer()).append(panel.amount).append("").toString(), 120, 210, 17);
                if(previousMode == 39)
                {
                    g.drawString((new StringBuffer()).append("\u82b1\u8d39").append(formatMoney(panel.amount * price)).toString(), 15, 234, 20);
                } else
                {
                    g.drawString((new StringBuffer()).append("\u6536\u5165").append(formatMoney(panel.amount * price)).toString(), 15, 234, 20);
                }
                g.drawString((new StringBuffer()).append("\u8d44\u4ea7").append(formatMoney(player.gold)).toString(), 125, 234, 20);
                if(previousMode == 39)
                {
                    // Load is shown as it would be after the trade: buying adds the amount,
                    // selling subtracts it.
                    g.drawString((new StringBuffer()).append("\u8f7d\u91cd ").append(player.maxWeight - player.freeCapacity() + panel.amount).append("/").append(player.maxWeight).toString(), 15, 256, 20);
                } else
                {
                    g.drawString((new StringBuffer()).append("\u8f7d\u91cd ").append(player.maxWeight - player.freeCapacity() - panel.amount).append("/").append(player.maxWeight).toString(), 15, 256, 20);
                }
                FrontEnd.drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;
            }

            case 82:
                drawUpgradeMenu(g);
                break;

            case 84:
                drawDiscoveryList(g);
                break;

            case 85:
            {
                TradePanel panel = cityView;
                frameCounter++;
                // Upgrade amount screen for panel.upgradeKind: 0 hull, 1 crew, 2 weight and 3
                // firepower bonus, each priced per unit by serviceCost.
                int cost = panel.serviceCost(panel.upgradeKind);
                int current = 0;
                switch(panel.upgradeKind)
                {
                case 0:
                    current = player.hullBonus;
                    break;

                case 1:
                    current = player.crewBonus;
                    break;

                case 2:
                    current = player.weightBonus;
                    break;

                case 3:
                    current = player.firepowerBonus;
                    break;

                default:
                    break;
                }
                if(frameCounter > 2)
                {
                    int key = GameCanvas.keyCode;
                    switch(GameCanvas.keyPressed)
                    {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        key = GameCanvas.keyPressed;
                        break;

                    default:
                        break;
                    }
                    switch(key)
                    {
                    case -7:
                        setMode(82);
                        frameCounter = 0;
                        break scene;

                    case -6:
                    case -5:
                    case 53:
                        // After frame 2, confirm with amount 0 leaves drawScene without drawing
                        // this frame.
                        if(panel.amount != 0)
                        {
                            // Paying adds the amount to the matching bonus, lets player.recalc
                            // update the ship, and raises the city's price level by 1, capped at
                            // 130. Too little gold opens a notice that closes by itself.
                            if(player.gold >= panel.amount * cost)
                            {
                                player.gold -= panel.amount * cost;
                                switch(panel.upgradeKind)
                                {
                                case 0:
                                    player.hullBonus += panel.amount;
                                    break;

                                case 1:
                                    player.crewBonus += panel.amount;
                                    break;

                                case 2:
                                    player.weightBonus += panel.amount;
                                    break;

                                case 3:
                                    player.firepowerBonus += panel.amount;
                                    break;

                                default:
                                    break;
                                }
                                player.recalc();
                                panel.levels[panel.selectedIndex]++;
                                GameCanvas.playSound(game.soundTrade);
                                if(panel.amount != 0)
                                {
                                    if(panel.levels[panel.selectedIndex] > 130)
                                    {
                                        panel.levels[panel.selectedIndex] = 130;
                                    }
                                    setMode(82);
                                    frameCounter = 0;
                                    break scene;
                                }
                                break;
                            }
                            dialogState = 12;
                            showDialog("\u60a8\u7684\u94b1\u4e0d\u591f", "");
                            break;
                        }
                        break scene;

                    case -4:
                    case 54:
                    {
                        panel.amount++;
                        // Upgrades are capped at half the ship's level cap minus the bonus already
                        // bought; for example, a cap of 100 with a bonus of 20 allows 30 more.
                        int limit = player.levelCap(player.shipType[0], panel.upgradeKind) / 2 - current;
                        if(panel.amount > limit)
                        {
                            panel.amount = limit;
                            break;
                        }
                        panel.arrowRightTimer = 4;
                        break;
                    }

                    case -3:
                    case 52:
                        panel.amount--;
                        if(panel.amount < 0)
                        {
                            panel.amount = 0;
                            break;
                        }
                        panel.arrowLeftTimer = 4;
                        break;

                    default:
                        break;
                    }
                }
                // The shown range runs from the cap plus the current bonus to 1.5 times the cap,
                // so 120 to 150 for the numbers above.
                int from = player.levelCap(player.shipType[0], panel.upgradeKind) + current;
                int maximum = player.levelCap(player.shipType[0], panel.upgradeKind) * 3 / 2;
                drawFrame(g, 0, 172, 240, 148);
                g.setColor(0);
                g.drawString((new StringBuffer()).append("\u6700\u5927\u5347\u7ea7: ").append(from).append("-").append(maximum).toString(), 15, 186, 20);
                int leftShift = 0;
                if(panel.arrowLeftTimer > 0)
                {
                    if((panel.arrowLeftTimer & 1) == 1)
                    {
                        leftShift = 2;
                    }
                    panel.arrowLeftTimer--;
                }
                g.drawImage(imageBank.getCachedImage(121), 16 - leftShift, 210, 20);
                int rightShift = 0;
                if(panel.arrowRightTimer > 0)
                {
                    if((panel.arrowRightTimer & 1) == 1)
                    {
                        rightShift = 2;
                    }
                    panel.arrowRightTimer--;
                }
                GameCanvas.drawMirrored(imageBank.getCachedImage(121), rightShift + 224, 210, 24);
                g.drawString((new StringBuffer()).append(panel.amount).append("").toString(), 120, 210, 17);
                g.drawString((new StringBuffer()).append(messages.getLine(41 + panel.upgradeKind)).append("\u53d8\u5316 ").append(from).append("-").append(from + panel.amount).toString(), 15, 234, 20);
                g.drawString((new StringBuffer()).append("\u82b1\u8d39 ").append(formatMoney(panel.amount * cost)).toString(), 15, 258, 20);
                g.drawString((new StringBuffer()).append("\u8d44\u4ea7 ").append(formatMoney(player.gold)).toString(), 125, 258, 20);
                FrontEnd.drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
                FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
                break;
            }

            case 86:
                // Modes 86 to 88 are drawn and handled inside TradePanel.
                cityView.drawInvestment(g);
                break;

            case 87:
            case 88:
                cityView.drawBanking(g);
                break;

            default:
                break;
            }
        }
        if(dialogOpen)
        {
            drawDialog(g);
        }
    }

    /**
     * Handles keys for the port menus and number entry. It does nothing while a dialog is open or
     * for the first three calls after setMode or showDialog, so keys are read from the fourth call
     * on.
     */
    public final void update()
    {
        if(dialogOpen)
        {
            return;
        }
        if(inputDelay < 3)
        {
            inputDelay++;
            return;
        }
        switch(mode)
        {
        case 16:
            if(inCity && !dialogOpen)
            {
                // On the sea map, keys go straight to the ship.
                player.handleKey(GameCanvas.keyCode);
                return;
            }
            break;

        case 32:
            // Mode 32 menu. Slot 0 pays for the service priced in drawDialog, and slot 1 opens
            // number entry for crew at 10, or 5 once discounted. Slot 2 leaves, and slot 3 offers
            // item 8 if it is not owned.
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(cityView.selectedSlot)
                {
                case 0:
                    dialogState = 3;
                    showDialog((new StringBuffer()).append(messages.getLine(19)).append((cityView.getStat(cityView.selectedIndex, 0) * 2) / 128).append(messages.getLine(20)).toString(), "");
                    return;

                case 1:
                {
                    int price = discounted ? 5 : 10;
                    showPurchaseDialog((new StringBuffer()).append(messages.getLine(17)).append(price).append(messages.getLine(20)).toString(), messages.getLine(6), price, false);
                    return;
                }

                case 2:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    return;

                case 3:
                    if(game.item8Owned < 1)
                    {
                        game.itemType = 8;
                        game.setNextState(127);
                    }
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
            {
                GameCanvas.playSound(game.soundCursor);
                // The fourth slot can be reached only while item 8 is not owned.
                int limit = 3;
                if(game.item8Owned < 1)
                {
                    limit++;
                }
                cityView.selectedSlot++;
                if(cityView.selectedSlot >= limit)
                {
                    cityView.selectedSlot--;
                }
                break;
            }

            case -3:
            case 52:
                cityView.selectedSlot--;
                GameCanvas.playSound(game.soundCursor);
                if(cityView.selectedSlot < 0)
                {
                    cityView.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;

        case 33:
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                switch(cityView.selectedSlot)
                {
                case 0:
                    // Slot 0 shows a talk line with portrait 9.
                    startTalkText("\u5b89\u5fc3\u7761\u5427\uff0c\u5929\u5927\u7684\u4e8b\u660e\u5929\u518d\u60f3", 9);
                    return;

                case 1:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cityView.selectedSlot++;
                if(cityView.selectedSlot >= 2)
                {
                    cityView.selectedSlot--;
                }
                break;

            case -3:
            case 52:
                cityView.selectedSlot--;
                GameCanvas.playSound(game.soundCursor);
                if(cityView.selectedSlot < 0)
                {
                    cityView.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;

        case 34:
        {
            // Trade menu: slot 0 buys (mode 39), slot 1 sells (mode 40), slot 2 leaves.
            TradePanel panel = cityView;
            switch(GameCanvas.keyCode)
            {
            case -7:
                panel.slotIndex = panel.selectedIndex;
                selectedCity = panel.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(panel.selectedSlot)
                {
                case 0:
                    setMode(39);
                    return;

                case 1:
                    setMode(40);
                    return;

                case 2:
                    panel.slotIndex = panel.selectedIndex;
                    selectedCity = panel.getSceneId();
                    setMode(16);
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                panel.selectedSlot++;
                if(panel.selectedSlot >= 3)
                {
                    panel.selectedSlot--;
                }
                break;

            case -3:
            case 52:
                GameCanvas.playSound(game.soundCursor);
                panel.selectedSlot--;
                if(panel.selectedSlot < 0)
                {
                    panel.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;
        }

        case 36:
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                // Slots 0 to 2 open modes 87, 88 and 86; slot 3 leaves.
                switch(cityView.selectedSlot)
                {
                case 0:
                    setMode(87);
                    return;

                case 1:
                    setMode(88);
                    return;

                case 2:
                    setMode(86);
                    return;

                case 3:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cityView.selectedSlot++;
                if(cityView.selectedSlot >= 4)
                {
                    cityView.selectedSlot--;
                }
                break;

            case -3:
            case 52:
                cityView.selectedSlot--;
                GameCanvas.playSound(game.soundCursor);
                if(cityView.selectedSlot < 0)
                {
                    cityView.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;

        case 37:
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(cityView.selectedSlot)
                {
                case 0:
                    // Slot 0 moves to the sea map through enterCity, and slot 1 opens the food
                    // menu of mode 57. Slot 3 offers item 7 when neither item 7 nor item 9 is
                    // owned.
                    enterCity();
                    return;

                case 1:
                    setMode(57);
                    return;

                case 2:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    return;

                case 3:
                    if(game.item7Owned < 1 && game.item9Owned < 1)
                    {
                        game.itemType = 7;
                        game.setNextState(127);
                    }
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
            {
                GameCanvas.playSound(game.soundCursor);
                // The fourth slot is reachable only while item 7 is not owned.
                int limit = 3;
                if(game.item7Owned < 1)
                {
                    limit++;
                }
                cityView.selectedSlot++;
                if(cityView.selectedSlot >= limit)
                {
                    cityView.selectedSlot--;
                }
                break;
            }

            case -3:
            case 52:
                GameCanvas.playSound(game.soundCursor);
                cityView.selectedSlot--;
                if(cityView.selectedSlot < 0)
                {
                    cityView.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;

        case 38:
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                // Slots 0 to 3 open modes 84, 86, 87 and 88; slot 4 leaves.
                switch(cityView.selectedSlot)
                {
                case 0:
                    setMode(84);
                    return;

                case 1:
                    setMode(86);
                    return;

                case 2:
                    setMode(87);
                    return;

                case 3:
                    setMode(88);
                    return;

                case 4:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cityView.selectedSlot++;
                if(cityView.selectedSlot >= 5)
                {
                    cityView.selectedSlot--;
                }
                break;

            case -3:
            case 52:
                cityView.selectedSlot--;
                GameCanvas.playSound(game.soundCursor);
                if(cityView.selectedSlot < 0)
                {
                    cityView.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;

        // Buy list: back returns to the trade menu, and confirm opens mode 80 for the row under
        // cityView.cursor.
        case 39:
            switch(GameCanvas.keyCode)
            {
            case -7:
                setMode(34);
                return;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                setMode(80);
                return;

            case -2:
            case 56:
                GameCanvas.playSound(game.soundCursor);
                cityView.cursor++;
                // How many rows the buy list has depends on the city's stat 1 through
                // goodsOnSale (1 to 4). The cursor stops on the last of them.
                if(cityView.cursor >= goodsOnSale(cityView.selectedIndex))
                {
                    cityView.cursor--;
                    return;
                }
                break;

            case -1:
            case 50:
                cityView.cursor--;
                GameCanvas.playSound(game.soundCursor);
                if(cityView.cursor < 0)
                {
                    cityView.cursor = 0;
                    return;
                }
                break;

            default:
                return;
            }
            break;

        // Sell list of the held slots gathered when mode 40 was entered.
        case 40:
            switch(GameCanvas.keyCode)
            {
            case -7:
                setMode(34);
                return;

            case -6:
            case -5:
            case 53:
                // Selling starts only if player.canStore allows it.
                if(player.canStore())
                {
                    GameCanvas.playSound(game.soundSelect);
                    setMode(80);
                    return;
                }
                break;

            case -2:
            case 56:
                GameCanvas.playSound(game.soundCursor);
                // The list length is the number of held slots gathered on entry.
                cityView.cursor = GameCanvas.nextIndex(cityView.cursor, itemIds.length(), true);
                return;

            case -1:
            case 50:
                GameCanvas.playSound(game.soundCursor);
                cityView.cursor = GameCanvas.prevIndex(cityView.cursor, itemIds.length(), true);
                return;

            default:
                return;
            }
            break;

        case 41:
            switch(GameCanvas.keyCode)
            {
            // Back discards the number and returns.
            case -7:
                inputValue = 0;
                setMode(previousMode);
                return;

            case -6:
                // Confirm (-6 only) acts on the mode that opened the entry. Every path plays the
                // trade sound, refusals included, and refusal notices close by themselves.
                switch(previousMode)
                {
                case 32:
                    // From mode 32, a priceEach of 10 when discounted or 20 otherwise removes that
                    // many crew and charges them, after checking both the crew count and the gold.
                    // Any other price adds crew, checked against gold first and then maxCrew.
                    if(priceEach == (discounted ? 10 : 20))
                    {
                        if(getInputNumber() > player.crew[0])
                        {
                            showDialog(messages.getLine(15), "");
                            break;
                        }
                        if(getInputNumber() * priceEach > player.gold)
                        {
                            showDialog(messages.getLine(8), "");
                            break;
                        }
                        player.crew[0] -= getInputNumber();
                        player.gold -= getInputNumber() * priceEach;
                        setMode(previousMode);
                        break;
                    }
                    if(getInputNumber() * priceEach > player.gold)
                    {
                        showDialog(messages.getLine(8), "");
                        break;
                    }
                    if(player.crew[0] + getInputNumber() <= player.maxCrew[0])
                    {
                        player.gold -= getInputNumber() * priceEach;
                        player.crew[0] += getInputNumber();
                        setMode(previousMode);
                        break;
                    }
                    showDialog(messages.getLine(13), "");
                    break;

                case 57:
                    // From mode 57, food is bought at priceEach, checked against gold first and
                    // then free capacity.
                    if(getInputNumber() * priceEach > player.gold)
                    {
                        showDialog(messages.getLine(8), "");
                        break;
                    }
                    if(getInputNumber() > player.freeCapacity())
                    {
                        showDialog(messages.getLine(9), "");
                        break;
                    }
                    player.gold -= getInputNumber() * priceEach;
                    GameCanvas.playSound(game.soundTrade);
                    player.food += getInputNumber();
                    setMode(previousMode);
                    break;

                default:
                    break;
                }
                GameCanvas.playSound(game.soundTrade);
                return;

            case 42:
                // digitCount is held at 3 on the fourth digit, so the slot it points at is empty
                // only when fewer digits are entered; the last digit entered is then one before it.
                if(digitCount >= 1 && digitBuffer[digitCount] == -1)
                {
                    digitCount--;
                }
                digitBuffer[digitCount] = -1;
                break;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits are codes 48 to 57 minus 48. The count stops at 3, so after four digits
                // each new one replaces the last: typing 1, 2, 3, 4, 5 leaves 1235.
                if(digitCount <= 3)
                {
                    digitBuffer[digitCount] = GameCanvas.keyCode - 48;
                    digitCount++;
                    if(digitCount > 3)
                    {
                        digitCount = 3;
                        return;
                    }
                }
                break;

            default:
                break;
            }
            break;

        // Shipyard menu: slot 0 upgrades (mode 82), slot 1 repairs at once, slot 2 leaves.
        case 81:
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(cityView.selectedSlot)
                {
                case 0:
                    setMode(82);
                    return;

                case 1:
                {
                    // Repair cost is the missing hull times serviceCost(4); for example, 40
                    // missing at 3 each costs 120. An undamaged ship shows a notice and is charged
                    // nothing.
                    int repairCost = (player.maxHull[0] - player.hull[0]) * cityView.serviceCost(4);
                    if(repairCost == 0)
                    {
                        dialogState = 12;
                        showDialog("\u8239\u6ca1\u4e8b", "\u4e0d\u7528\u4fee\u4e86\u3002");
                        return;
                    }
                    if(player.gold >= repairCost)
                    {
                        player.gold -= repairCost;
                        player.hull[0] = player.maxHull[0];
                        dialogState = 12;
                        showDialog("\u4fee\u7406\u82b1\u8d39", (new StringBuffer()).append(repairCost).append("\u4e24").toString());
                        return;
                    }
                    dialogState = 12;
                    showDialog("\u60a8\u7684\u94b1\u4e0d\u591f", "");
                    return;
                }

                case 2:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cityView.selectedSlot++;
                if(cityView.selectedSlot >= 3)
                {
                    cityView.selectedSlot--;
                }
                break;

            case -3:
            case 52:
                cityView.selectedSlot--;
                GameCanvas.playSound(game.soundCursor);
                if(cityView.selectedSlot < 0)
                {
                    cityView.selectedSlot = 0;
                }
                break;

            default:
                break;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Number of goods rows the city sells, from stat 1: above 5000 gives 4, above 1500 gives 3,
     * above 500 gives 2, otherwise 1. For example, 1200 gives 2 and exactly 500 gives 1.
     */
    public final int goodsOnSale(int city)
    {
        int commerce = cityView.getStat(city, 1);
        if(commerce > 5000)
        {
            return 4;
        }
        if(commerce > 1500)
        {
            return 3;
        }
        return commerce <= 500 ? 1 : 2;
    }

    /**
     * Moves from port to the sea map. It sets inCity, clears the day and hunger counters, enters
     * mode 16, and places ship and camera on the city's tile (tile times 16 in pixels). It then
     * queues the city's script with command 3 and may start sea music.
     */
    public final void enterCity()
    {
        inCity = true;
        hourTick = 0;
        hungerCounter = 0;
        setMode(16);
        player.placeAt(cityView.getX(cityView.selectedIndex) << 4, cityView.getY(cityView.selectedIndex) << 4, 0);
        camera.center(cityView.getX(cityView.selectedIndex) << 4, cityView.getY(cityView.selectedIndex) << 4);
        player.delay = 50;
        commands[0] = 3;
        mapLoader.setNode(1 + cityView.selectedIndex);
        int track;
        // musicIndex 0 plays nothing; 1 draws a track from randomInt(1, 6), and any other value
        // from randomInt(1, 3). Only results 1 to 3 start a track.
        if(game.musicIndex == 0)
        {
            track = 0;
        } else
        if(game.musicIndex == 1)
        {
            track = GameCanvas.randomInt(1, 6);
        } else
        {
            track = GameCanvas.randomInt(1, 3);
        }
        switch(track)
        {
        case 1:
            GameCanvas.playMusic(game.seaMusic1);
            return;

        case 2:
            GameCanvas.playMusic(game.seaMusic2);
            return;

        case 3:
            GameCanvas.playMusic(game.seaMusic3);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the digits of s from a vertical strip, image style + 46 in player.sprites, cutting the
     * slice at digitHeight * digit. Each digit is followed by a 1-pixel gap, and other characters
     * are skipped without space. It draws on GameCanvas.graphics, not on a passed Graphics.
     */
    public final void drawNumber(String s, int x, int y, int digitWidth, int digitHeight, int style)
    {
        int offset = 0;
        for(int index = 0; index < s.length(); index++)
        {
            int digit = s.charAt(index) - 48;
            if(digit >= 0 && digit <= 9)
            {
                FrontEnd.drawClippedImage(GameCanvas.graphics, player.sprites.getCachedImage(style + 46), x + offset, y, 0, digitHeight * digit, digitWidth, digitHeight);
                offset += digitWidth + 1;
            }
        }
    }

    /**
     * Sea-map frame update for mode 16: moves the ship, scrolls the camera to keep the ship inside
     * a central box, and rolls the weather. Both scripts then run in any frame of mode 16, port
     * included, since those calls sit outside the inCity test.
     */
    public final void updateCamera()
    {
        switch(mode)
        {
        case 16:
            if(inCity && !dialogOpen)
            {
                player.tick();
                int shipX = player.posX[0];
                int shipY = player.posY[0];
                int oldOffsetX = camera.offsetX;
                int oldOffsetY = camera.offsetY;
                // Ship position on screen: map position plus pixel offset, minus the tile origin
                // in pixels.
                int screenX = shipX + camera.offsetX - (camera.tileX << 4);
                int screenY = shipY + camera.offsetY - (camera.tileY << 4);
                // The ship moves freely between x 104 and 135 and between y 136 and 183. Outside
                // that box the view follows by up to 8 pixels a frame horizontally and 4
                // vertically; for example, screenX 90 moves offsetX by min(14, 8) = 8.
                if(screenX < 104)
                {
                    camera.offsetX += Math.min(104 - screenX, 8);
                    // Offsets stay between -32 and 0. Crossing either end scrolls one tile and
                    // moves the offset back by 16; at the map edge the offset is clamped instead.
                    if(camera.offsetX > 0)
                    {
                        if(camera.tileX > 0)
                        {
                            camera.scrollX(-1);
                            camera.offsetX -= 16;
                        } else
                        {
                            camera.offsetX = 0;
                        }
                    }
                }
                if(screenX >= 136)
                {
                    camera.offsetX -= Math.min(screenX - 136, 8);
                    if(camera.offsetX <= -32)
                    {
                        // Scrolling right stops when tileX + 17 reaches mapWidth, and scrolling
                        // down stops when tileY + 22 reaches mapHeight.
                        if(camera.tileX + 17 < camera.mapWidth)
                        {
                            camera.scrollX(1);
                            camera.offsetX += 16;
                        } else
                        {
                            camera.offsetX = -32;
                        }
                    }
                }
                if(screenY < 136)
                {
                    camera.offsetY += Math.min(136 - screenY, 4);
                    if(camera.offsetY > 0)
                    {
                        if(camera.tileY > 0)
                        {
                            camera.scrollY(-1);
                            camera.offsetY -= 16;
                        } else
                        {
                            camera.offsetY = 0;
                        }
                    }
                }
                if(screenY >= 184)
                {
                    camera.offsetY -= Math.min(screenY - 184, 4);
                    if(camera.offsetY <= -32)
                    {
                        if(camera.tileY + 22 < camera.mapHeight)
                        {
                            camera.scrollY(1);
                            camera.offsetY += 16;
                        } else
                        {
                            camera.offsetY = -32;
                        }
                    }
                }
                if(oldOffsetX == camera.offsetX && oldOffsetY == camera.offsetY) {}
                // Weather cycle. Each 300-frame wait ends by clearing any active weather or, when
                // clear, by rolling randomInt(0, 5); a roll of 1 starts weather 1 to 3, and any
                // other roll waits another 300 frames.
                if(idleTimer > 0)
                {
                    idleTimer--;
                } else
                if(weatherType != 0)
                {
                    weatherType = 0;
                    idleTimer = 300;
                } else
                {
                    int roll;
                    if((roll = GameCanvas.randomInt(0, 5)) == 1)
                    {
                        setWeather(GameCanvas.randomInt(1, 3));
                    } else
                    {
                        idleTimer = 300;
                    }
                }
            }
            if(pathFinder != null)
            {
                pathFinder.run();
            }
            if(mapLoader != null)
            {
                mapLoader.run();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Amounts above 10000 are shown in units of 10000, rounded down, with a suffix, so 25000 shows
     * 2. Above 9999999 the text is capped at 999 units, and 10000 itself is printed in full.
     */
    public static String formatMoney(int amount)
    {
        if(amount > 10000)
        {
            if(amount > 9999999)
            {
                return "999\u4e07";
            }
            return (new StringBuffer()).append(amount / 10000).append("\u4e07").toString();
        }
        return (new StringBuffer()).append(amount).append("").toString();
    }

    /**
     * Moves and draws the weather particles each frame. The shift binds after the addition, so
     * type 1 moves 2 or 4 pixels left, type 2 moves 5 or 9 down and right, and type 3 moves 5 or 9
     * down and 10 or 18 left. Particles wrap at 240 across; type 1 takes y modulo 106 when it
     * wraps, and the others wrap y at 320.
     */
    private void drawParticles(Graphics g)
    {
        switch(weatherType)
        {
        case 0:
            return;

        case 1:
            for(int i = 0; i < particleCount; i++)
            {
                particleY[i]++;
                particleX[i] -= 5 + (particleSpeed[i] << 2) >> 1;
                if(particleX[i] < 0)
                {
                    particleX[i] += 240;
                    particleY[i] %= 106;
                }
                g.drawImage(effectSprites.getCachedImage(54 + particleSpeed[i]), particleX[i], particleY[i], 3);
            }
            break;

        case 2:
            for(int i = 0; i < particleCount; i++)
            {
                particleY[i] += 5 + (particleSpeed[i] << 2);
                particleX[i] += 5 + (particleSpeed[i] << 2);
                if(particleX[i] > 240)
                {
                    particleX[i] -= 240;
                }
                particleY[i] %= 320;
                g.drawImage(imageBank.getCachedImage(171 + particleSpeed[i]), particleX[i], particleY[i], 3);
            }
            break;

        case 3:
            for(int i = 0; i < particleCount; i++)
            {
                particleY[i] += 5 + (particleSpeed[i] << 2);
                particleX[i] -= 5 + (particleSpeed[i] << 2) << 1;
                if(particleX[i] < 0)
                {
                    particleX[i] += 240;
                }
                particleY[i] %= 320;
                g.drawImage(imageBank.getCachedImage(173 + particleSpeed[i]), particleX[i], particleY[i], 3);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starts weather type for 300 frames. Type 1 sends one sprite from the right edge at a height
     * from randomInt(106, 213), and types 2 and 3 scatter 20 particles over x 0 to 160 and y 0 to
     * 213. Other types keep the old particle arrays.
     */
    public final void setWeather(int type)
    {
        weatherType = type;
        idleTimer = 300;
        switch(weatherType)
        {
        case 1:
            particleCount = 1;
            particleX = new int[particleCount];
            particleY = new int[particleCount];
            particleSpeed = new int[particleCount];
            for(int i = 0; i < particleCount; i++)
            {
                particleX[i] = 240;
                particleY[i] = GameCanvas.randomInt(106, 213);
                particleSpeed[i] = GameCanvas.randomInt(0, 1);
            }
            break;

        case 2:
        case 3:
            particleCount = 20;
            particleX = new int[particleCount];
            particleY = new int[particleCount];
            particleSpeed = new int[particleCount];
            for(int i = 0; i < particleCount; i++)
            {
                particleX[i] = GameCanvas.randomInt(0, 160);
                particleY[i] = GameCanvas.randomInt(0, 213);
                particleSpeed[i] = GameCanvas.randomInt(0, 1);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Full-screen backdrop image 122; anchor 20 is TOP|LEFT.
     */
    public final void drawBackground(Graphics g)
    {
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
    }

    /**
     * Port menu of mode 20 with four icons; keys wait for frame 3. Option 0 returns to the slot
     * row, 1 asks the owner for state 8 with pendingSave set, 2 asks for state 3, and 3 opens the
     * dialogState 7 question.
     */
    private void drawFourOptionMenu(Graphics g)
    {
        animFrames++;
        if(frameCounter > 2)
        {
            switch(GameCanvas.keyCode)
            {
            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(cursor)
                {
                case 0:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    break;

                case 1:
                    // archiveCaller records this menu's mode number, 20, as drawAltMenu records 69.
                    FrontEnd.archiveCaller = 20;
                    game.pendingSave = true;
                    game.setNextState(8);
                    break;

                case 2:
                    game.setNextState(3);
                    break;

                case 3:
                    dialogState = 7;
                    showPrompt(messages.getLine(38), "");
                    dialogPhase = 3;
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cursor = GameCanvas.nextIndex(cursor, 4, true);
                break;

            case -3:
            case 52:
                GameCanvas.playSound(game.soundCursor);
                cursor = GameCanvas.prevIndex(cursor, 4, true);
                break;

            default:
                break;
            }
        } else
        {
            frameCounter++;
        }
        int x = 0;
        // Icons sit 22 pixels apart from x 35, and the highlighted one is raised by 10.
        for(int option = 0; option < 4; option++)
        {
            int lift;
            if(option == cursor)
            {
                lift = 10;
            } else
            {
                lift = 0;
            }
            g.drawImage(imageBank.getCachedImage(54), x + 35, 235 - lift, 20);
            imageBank.getCachedImage(option + 85);
            g.drawImage(imageBank.currentImage, x + 48, 266 - lift, 3);
            x += 22;
        }
    }

    /**
     * Food menu of mode 57. Options 0 to 2 buy 5, 10 or all free capacity through the dialogState
     * 4 question, and option 3 opens number entry at 5 gold a unit. Option 4 and back return to
     * mode 37.
     */
    private void drawFiveOptionMenu(Graphics g)
    {
        animFrames++;
        if(frameCounter > 2)
        {
            switch(GameCanvas.keyCode)
            {
            case -7:
                setMode(37);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(cursor)
                {
                case 0:
                    sellAmount = 5;
                    dialogState = 4;
                    // The shown price is sellAmount * 5.
                    showDialog(messages.getLine(22), (new StringBuffer()).append(sellAmount * 5).append(messages.getLine(20)).toString());
                    break;

                case 1:
                    sellAmount = 10;
                    dialogState = 4;
                    showDialog(messages.getLine(22), (new StringBuffer()).append(sellAmount * 5).append(messages.getLine(20)).toString());
                    break;

                case 2:
                    sellAmount = player.freeCapacity();
                    dialogState = 4;
                    showDialog(messages.getLine(22), (new StringBuffer()).append(sellAmount * 5).append(messages.getLine(20)).toString());
                    break;

                case 3:
                    showPurchaseDialog(messages.getLine(23), messages.getLine(24), 5, false);
                    break;

                case 4:
                    setMode(37);
                    break;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cursor = GameCanvas.nextIndex(cursor, 5, true);
                break;

            case -3:
            case 52:
                GameCanvas.playSound(game.soundCursor);
                cursor = GameCanvas.prevIndex(cursor, 5, true);
                break;

            default:
                break;
            }
        } else
        {
            frameCounter++;
        }
        int x = 0;
        for(int option = 0; option < 5; option++)
        {
            int lift;
            if(option == cursor)
            {
                lift = 10;
            } else
            {
                lift = 0;
            }
            g.drawImage(imageBank.getCachedImage(54), x + 35, 235 - lift, 20);
            // The last icon is image 61; the others are 81 to 84.
            if(option == 4)
            {
                imageBank.getCachedImage(61);
            } else
            {
                imageBank.getCachedImage(option + 81);
            }
            g.drawImage(imageBank.currentImage, x + 48, 266 - lift, 3);
            x += 22;
        }
    }

    /**
     * Info menu of mode 55. Option 0 and back return to the slot row. Options 1 to 5 open modes
     * 51, 50, 53, 54 and 52.
     */
    private void drawSixOptionMenu(Graphics g)
    {
        animFrames++;
        if(frameCounter > 2)
        {
            switch(GameCanvas.keyCode)
            {
            case -7:
                cityView.slotIndex = cityView.selectedIndex;
                selectedCity = cityView.getSceneId();
                setMode(16);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                switch(cursor)
                {
                case 0:
                    cityView.slotIndex = cityView.selectedIndex;
                    selectedCity = cityView.getSceneId();
                    setMode(16);
                    return;

                case 1:
                    setMode(51);
                    return;

                case 2:
                    setMode(50);
                    return;

                case 3:
                    setMode(53);
                    return;

                case 4:
                    setMode(54);
                    return;

                case 5:
                    setMode(52);
                    return;

                default:
                    break;
                }
                break;

            case -4:
            case 54:
                GameCanvas.playSound(game.soundCursor);
                cursor = GameCanvas.nextIndex(cursor, 6, true);
                break;

            case -3:
            case 52:
                GameCanvas.playSound(game.soundCursor);
                cursor = GameCanvas.prevIndex(cursor, 6, true);
                break;

            default:
                break;
            }
        } else
        {
            frameCounter++;
        }
        int x = 0;
        for(int option = 0; option < 6; option++)
        {
            int lift;
            if(option == cursor)
            {
                lift = 10;
            } else
            {
                lift = 0;
            }
            g.drawImage(imageBank.getCachedImage(54), x + 35, 235 - lift, 20);
            imageBank.getCachedImage(option + 89);
            g.drawImage(imageBank.currentImage, x + 48, 266 - lift, 3);
            x += 22;
        }
    }

    /**
     * Returns the nearest earlier index that is flagged and in the category, or start itself when
     * there is none. drawCollection compares the result with selectedIndex to decide whether to
     * draw an arrow.
     */
    private int findPrevMatch(int start, int category, byte[] categories, byte[] flags)
    {
        int index = start;
        index--;
        for(; index >= 0; index--)
        {
            if(matchesAt(index, category, categories, flags))
            {
                return index;
            }
        }
        return start;
    }

    /**
     * Forward counterpart of findPrevMatch: the nearest later flagged index in the category, or
     * start when there is none.
     */
    private int findNextMatch(int start, int category, byte[] categories, byte[] flags)
    {
        int index = start;
        index++;
        for(; index < flags.length; index++)
        {
            if(matchesAt(index, category, categories, flags))
            {
                return index;
            }
        }
        return start;
    }

    /**
     * First flagged index in the category, or -1. Callers pass the tab held in cursor as the
     * category.
     */
    private int findMatch(int category, byte[] categories, byte[] flags)
    {
        for(int index = 0; index < flags.length; index++)
        {
            if(matchesAt(index, category, categories, flags))
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * True only for an index inside flags whose flag is non-zero and whose category equals
     * category. categories must be at least as long as flags.
     */
    private static boolean matchesAt(int index, int category, byte[] categories, byte[] flags)
    {
        if(index >= flags.length)
        {
            return false;
        }
        if(index < 0)
        {
            return false;
        }
        if(flags[index] == 0)
        {
            return false;
        }
        if(categories[index] != category)
        {
            return false;
        }
        return true;
    }

    /**
     * Three rows labelled from characterStatLabels in two-character pieces: gold, the rank text
     * from messages line 45 + rank, and the score.
     */
    private void drawCharacterInfo(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            cityView.selectedSlot = cityView.lastSlot;
            setMode(previousMode);
            break;

        default:
            break;
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        g.drawImage(imageBank.getCachedImage(128), 120, 14, 17);
        drawShadowText(g, "\u4eba\u7269\u60c5\u62a5", 120, 14, 16763227, 3886181, 17);
        g.drawImage(imageBank.getCachedImage(123), 120, 34, 17);
        g.drawImage(imageBank.getCachedImage(140), 120, 46, 17);
        g.drawImage(imageBank.getCachedImage(125), 120, 89, 17);
        drawShadowText(g, characterNames.getLine(0), 120, 90, 16754762, 6644539, 17);
        int y = 155;
        for(int row = 0; row < 3; row++)
        {
            // Labels are two characters each: characters 0 to 1 for row 0, 2 to 3 for row 1, and 4
            // to 5 for row 2. The values use fixed y positions 155, 188 and 221, the same as y on
            // each pass.
            drawShadowText(g, characterStatLabels.substring(row << 1, row + 1 << 1), 24, y, 16504619, 3887461, 20);
            switch(row)
            {
            case 0:
                drawShadowText(g, formatMoney(player.gold), 149, 155, 16777215, 3887461, 20);
                break;

            case 1:
            {
                int rank = player.rank;
                drawShadowText(g, messages.getLine(rank + 45), 149, 188, 16777215, 3887461, 20);
                break;
            }

            default:
            {
                int score = player.score;
                drawShadowText(g, (new StringBuffer()).append(score).append("").toString(), 149, 221, 16777215, 3887461, 20);
                break;
            }
            }
            y += 33;
        }
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Counts rows for the paged list. Each of the extraCommands[3] entries adds its wrapped rows
     * plus one blank row, one is taken off at the end, and pages hold 12 rows, rounded up. Entries
     * of 3 and 4 rows give 8 rows and 1 page; with no entries the total is -1 and pageCount ends
     * at 1. lineLayout is left holding the last entry's rows.
     */
    private void computeLinePages()
    {
        game.currentPage = 0;
        game.itemTotal = 0;
        for(int i = 0; i < extraCommands[3]; i++)
        {
            lineLayout = TextLines.wrapText(newsTexts.getLine(lineStart[i + 19]), 192, 8);
            game.itemTotal += lineLayout[0] + 1;
        }

        game.itemTotal--;
        game.pageCount = game.itemTotal / 12;
        if(game.itemTotal % 12 != 0)
        {
            game.pageCount++;
        }
    }

    /**
     * Draws one page of 12 rows. Rows are numbered across all entries with one blank row between
     * entries, and only rows in the current page are drawn, 22 pixels apart. An entry that drew
     * any row leaves a gap after it, and left and right turn the page.
     */
    private void drawPagedList(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            setMode(previousMode);
            break;

        case -4:
        case 54:
            GameCanvas.playSound(game.soundCursor);
            game.currentPage = GameCanvas.nextIndex(game.currentPage, game.pageCount, false);
            break;

        case -3:
        case 52:
            GameCanvas.playSound(game.soundCursor);
            game.currentPage = GameCanvas.prevIndex(game.currentPage, game.pageCount, false);
            break;

        default:
            break;
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        int y = 12;
        int line = 0;
        for(int entry = 0; entry < extraCommands[3]; entry++)
        {
            String s = newsTexts.getLine(lineStart[entry + 19]);
            lineLayout = TextLines.wrapText(s, 192, 8);
            g.setColor(16777215);
            int start = 0;
            boolean drawn = false;
            int row = 0;
            while(row < lineLayout[0])
            {
                // A row is drawn when its overall number lies in the page's range and below
                // itemTotal.
                if(line >= game.currentPage * 12 && line < (game.currentPage + 1) * 12 && line < game.itemTotal)
                {
                    drawn = true;
                    g.drawSubstring(s, start, lineLayout[row + 1], 25, y, 20);
                    y += 22;
                    line++;
                } else
                {
                    line++;
                }
                row++;
                // start moves past the row just drawn or skipped.
                start += lineLayout[row];
            }
            if(drawn)
            {
                y += 22;
            }
            line++;
        }

        g.setColor(16503595);
        if(game.currentPage > 0)
        {
            g.drawImage(imageBank.getCachedImage(121), 5, 160, 20);
        }
        if(game.currentPage < game.pageCount - 1)
        {
            GameCanvas.drawMirrored(imageBank.getCachedImage(121), 234, 160, 24);
        }
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * City screen for cityView.selectedIndex. Stats 0 and 1 are plain numbers, and stat 2 goes
     * through formatMoney at y 142, the third row's position.
     */
    private void drawCityInfo(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            cityView.selectedSlot = cityView.lastSlot;
            setMode(previousMode);
            break;

        default:
            break;
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        g.drawImage(imageBank.getCachedImage(128), 120, 14, 17);
        drawShadowText(g, "\u57ce\u5e02\u60c5\u62a5", 120, 14, 16763227, 3886181, 17);
        g.drawImage(imageBank.getCachedImage(123), 120, 34, 17);
        g.drawImage(imageBank.getCachedImage(125), 120, 46, 17);
        drawShadowText(g, cityNames.getLine(cityView.selectedIndex), 120, 47, 16754762, 6644539, 17);
        int y = 76;
        for(int row = 0; row < 3; row++)
        {
            // Labels are characters 0 to 2, 3 to 5 and 6 to 8.
            drawShadowText(g, cityStatLabels.substring(row * 3, (row + 1) * 3), 24, y, 16504619, 3887461, 20);
            int value = cityView.getStat(cityView.selectedIndex, row);
            if(row != 2)
            {
                drawShadowText(g, (new StringBuffer()).append(value).append("").toString(), 149, y, 16777215, 3887461, 20);
            } else
            {
                drawShadowText(g, formatMoney(value), 149, 142, 16777215, 3887461, 20);
            }
            y += 33;
        }
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Gathers the indices of non-zero flags into itemIds as chars and splits them into pages of 5,
     * rounded up, so 12 entries make 3 pages. pageStart and cursor go back to the first entry, so
     * the cursor stays within a list that reporting has shortened.
     */
    private void buildItemList(int[] flags, int pageSize)
    {
        if(itemIds.length() != 0)
        {
            itemIds.delete(0, itemIds.length());
        }
        for(int i = 0; i < flags.length; i++)
        {
            if(flags[i] != 0)
            {
                itemIds.append((char) i);
            }
        }

        itemCount = itemIds.length();
        pageCount = itemCount / 5;
        if(itemCount % 5 != 0)
        {
            pageCount++;
        }
        pageStart = 0;
        cursor = 0;
    }

    /**
     * Rumour list with five rows per page. Back returns to mode 68 on the sea map or 55 in port,
     * and confirm opens mode 56 for the item under the cursor. Moving past the page's last row
     * turns the page forward; moving above its first row turns it back.
     */
    private void drawRumorList(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            GameCanvas.playSound(game.soundSelect);
            if(inCity)
            {
                setMode(68);
                break;
            }
            setMode(55);
            break;

        case -6:
        case -5:
        case 53:
            GameCanvas.playSound(game.soundSelect);
            if(itemCount > 0)
            {
                selectedNews = itemIds.charAt(cursor);
                setMode(56);
            }
            break;

        case -2:
        case 56:
            GameCanvas.playSound(game.soundCursor);
            if(itemCount == 0)
            {
                return;
            }
            cursor = GameCanvas.nextIndex(cursor, itemCount, false);
            // For example, on page 0 the cursor reaching 5 turns to page 1.
            if(cursor >= (pageStart + 1) * 5)
            {
                pageStart = GameCanvas.nextIndex(pageStart, pageCount, false);
            }
            break;

        case -1:
        case 50:
            GameCanvas.playSound(game.soundCursor);
            if(itemCount == 0)
            {
                return;
            }
            cursor = GameCanvas.prevIndex(cursor, itemCount, false);
            if(cursor < pageStart * 5)
            {
                pageStart = GameCanvas.prevIndex(pageStart, pageCount, false);
            }
            break;

        default:
            break;
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        if(itemCount == 0)
        {
            g.setColor(0);
            g.drawString("\u65e0\u4f20\u95fb", 120, 140, 17);
            FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
            return;
        }
        int y = 54;
        int first = pageStart * 5;
        // Rows start at y 54 and are 48 pixels apart; the cursor row uses frame image 126, the
        // others 124.
        for(int row = 0; row < 5 && row + first < itemCount; row++)
        {
            char item = itemIds.charAt(row + first);
            if(cursor == row + first)
            {
                g.drawImage(imageBank.getCachedImage(126), 120, y, 17);
            } else
            {
                g.drawImage(imageBank.getCachedImage(124), 120, y, 17);
            }
            g.setColor(16773376);
            g.drawString((new StringBuffer()).append(itemNames.getLine(item)).append("\u4f20\u95fb").toString(), 120, y + 2, 17);
            y += 48;
        }

        if(cursor > 0)
        {
            GameCanvas.drawTransformed(imageBank.getCachedImage(121), 113, 10, 5);
        }
        if(cursor < itemCount)
        {
            GameCanvas.drawTransformed(imageBank.getCachedImage(121), 113, 292, 6);
        }
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * List of new discoveries; confirm reports the one under the cursor.
     */
    private void drawDiscoveryList(Graphics g)
    {
        frameCounter++;
        if(frameCounter > 2)
        {
            switch(GameCanvas.keyCode)
            {
            case -7:
                GameCanvas.playSound(game.soundSelect);
                setMode(38);
                break;

            case -6:
            case -5:
            case 53:
                GameCanvas.playSound(game.soundSelect);
                if(itemCount > 0)
                {
                    char item = itemIds.charAt(cursor);
                    // Reporting clears the item's new flag and adds Fleet.meritValue to the score.
                    // Reaching thresholds[rank] while below rank 7 promotes the player and runs
                    // map node 55 with the new rank in commands[0]. Otherwise a notice that closes
                    // by itself shows the merit. For example, score 90 plus merit 20 against
                    // threshold 100 promotes.
                    Fleet.newDiscoveries[item] = 0;
                    player.score += Fleet.meritValue[item];
                    if(player.score >= player.thresholds[player.rank] && player.rank < 7)
                    {
                        player.rank++;
                        commands[0] = player.rank;
                        mapLoader.setNode(55);
                        mapLoader.run();
                    } else
                    {
                        dialogState = 12;
                        showDialog((new StringBuffer()).append("\u83b7\u5f97\u529f\u52cb\u503c").append(Fleet.meritValue[item]).toString(), "");
                        GameCanvas.playSound(game.soundDiscover);
                    }
                    // The list is rebuilt so the reported item leaves it, and cursor and page
                    // return to the start.
                    buildItemList(Fleet.newDiscoveries, 5);
                }
                break;

            case -2:
            case 56:
                GameCanvas.playSound(game.soundCursor);
                if(itemCount == 0)
                {
                    return;
                }
                cursor = GameCanvas.nextIndex(cursor, itemCount, false);
                if(cursor >= (pageStart + 1) * 5)
                {
                    pageStart = GameCanvas.nextIndex(pageStart, pageCount, false);
                }
                break;

            case -1:
            case 50:
                GameCanvas.playSound(game.soundCursor);
                if(itemCount == 0)
                {
                    return;
                }
                cursor = GameCanvas.prevIndex(cursor, itemCount, false);
                if(cursor < pageStart * 5)
                {
                    pageStart = GameCanvas.prevIndex(pageStart, pageCount, false);
                }
                break;

            default:
                break;
            }
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        if(itemCount == 0)
        {
            g.setColor(0);
            g.drawString("\u6682\u65e0\u65b0\u53d1\u73b0", 120, 140, 17);
            FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
            return;
        }
        int y = 54;
        int first = pageStart * 5;
        for(int row = 0; row < 5 && row + first < itemCount; row++)
        {
            char item = itemIds.charAt(row + first);
            if(cursor == row + first)
            {
                g.drawImage(imageBank.getCachedImage(126), 120, y, 17);
            } else
            {
                g.drawImage(imageBank.getCachedImage(124), 120, y, 17);
            }
            g.setColor(16773376);
            g.drawString((new StringBuffer()).append(itemNames.getLine(item)).append("\u53d1\u73b0").toString(), 120, y + 2, 17);
            y += 48;
        }

        if(cursor > 0)
        {
            GameCanvas.drawTransformed(imageBank.getCachedImage(121), 113, 10, 5);
        }
        if(cursor < itemCount)
        {
            GameCanvas.drawTransformed(imageBank.getCachedImage(121), 113, 292, 6);
        }
        FrontEnd.drawLeftSoftkey("\u62a5\u544a", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Discovered items by category. Left and right change the tab (cursor), up and down step
     * through discovered items of that tab, and key 53 scrolls the description by 3 rows while
     * more remain. Back restores the saved slot and returns.
     */
    private void drawCollection(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            cityView.selectedSlot = cityView.lastSlot;
            setMode(previousMode);
            return;

        case -4:
        case 54:
            // firstRow resets only when the tab actually changed; at the last tab the selection is
            // still reloaded.
            cursor++;
            if(cursor > 3)
            {
                cursor = 3;
            } else
            {
                firstRow = 0;
            }
            if(findMatch(cursor, Fleet.itemCategory, Fleet.discovered) >= 0)
            {
                selectedIndex = findMatch(cursor, Fleet.itemCategory, Fleet.discovered);
                lineLayout = TextLines.wrapText(itemDescriptions.getLine(selectedIndex), 192, 8);
            }
            break;

        case -3:
        case 52:
            cursor--;
            if(cursor < 0)
            {
                cursor = 0;
            } else
            {
                firstRow = 0;
            }
            if(findMatch(cursor, Fleet.itemCategory, Fleet.discovered) >= 0)
            {
                selectedIndex = findMatch(cursor, Fleet.itemCategory, Fleet.discovered);
                lineLayout = TextLines.wrapText(itemDescriptions.getLine(selectedIndex), 192, 8);
            }
            break;

        case -2:
        case 56:
            selectedIndex = findNextMatch(selectedIndex, cursor, Fleet.itemCategory, Fleet.discovered);
            lineLayout = TextLines.wrapText(itemDescriptions.getLine(selectedIndex), 192, 8);
            firstRow = 0;
            break;

        case -1:
        case 50:
            selectedIndex = findPrevMatch(selectedIndex, cursor, Fleet.itemCategory, Fleet.discovered);
            lineLayout = TextLines.wrapText(itemDescriptions.getLine(selectedIndex), 192, 8);
            firstRow = 0;
            break;

        case 53:
            if(firstRow + 3 < lineLayout[0])
            {
                firstRow += 3;
            }
            break;

        default:
            break;
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        int x = 15;
        // Four tabs, each 52 pixels wide and 54 apart from x 15, drawn as three nested rectangles
        // and a fill.
        for(int tab = 0; tab < 4; tab++)
        {
            g.setColor(5780758);
            g.drawRect(x, 14, 52, 38);
            g.setColor(15395006);
            g.drawRect(x + 1, 15, 50, 36);
            g.setColor(9667918);
            g.drawRect(x + 2, 16, 48, 34);
            g.setColor(14341303);
            g.fillRect(x + 3, 17, 46, 32);
            if(tab == cursor)
            {
                drawShadowText(g, categoryLabels.substring(tab << 1, (tab << 1) + 2), x + 26, 21, 16774656, 7363130, 17);
            } else
            {
                drawShadowText(g, categoryLabels.substring(tab << 1, (tab << 1) + 2), x + 26, 21, 13087544, 6575430, 17);
            }
            x += 54;
        }

        g.drawImage(imageBank.getCachedImage(125), 120, 121, 17);
        if(findMatch(cursor, Fleet.itemCategory, Fleet.discovered) >= 0)
        {
            drawShadowText(g, itemNames.getLine(selectedIndex), 120, 122, 16754762, 6644539, 17);
            g.drawImage(imageBank.getCachedImage(103 + Fleet.itemIcon[selectedIndex]), 120, 98, 3);
            // Arrows appear only when a neighbour exists, since findPrevMatch and findNextMatch
            // return selectedIndex itself when there is none.
            if(selectedIndex != findPrevMatch(selectedIndex, cursor, Fleet.itemCategory, Fleet.discovered))
            {
                GameCanvas.drawTransformed(imageBank.getCachedImage(121), 63, 78, 5);
            }
            if(selectedIndex != findNextMatch(selectedIndex, cursor, Fleet.itemCategory, Fleet.discovered))
            {
                GameCanvas.drawTransformed(imageBank.getCachedImage(121), 203, 100, 6);
            }
            drawTalkText(g, itemDescriptions.getLine(selectedIndex), 27, 178, 14221039, false, 3);
        } else
        {
            drawShadowText(g, "\u6682\u65e0\u53d1\u73b0", 120, 122, 16754762, 6644539, 17);
        }
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Ship screen with four stat rows and the four cargo slots. Back goes to mode 68 on the sea
     * map; otherwise it restores the saved slot and returns to previousMode.
     */
    private void drawShipInfo(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            if(inCity)
            {
                setMode(68);
                break;
            }
            cityView.selectedSlot = cityView.lastSlot;
            setMode(previousMode);
            break;

        default:
            break;
        }
        g.drawImage(imageBank.getCachedImage(122), 0, 0, 20);
        g.drawImage(imageBank.getCachedImage(128), 120, 14, 17);
        drawShadowText(g, "\u8239\u53ea\u60c5\u62a5", 120, 14, 16763227, 3886181, 17);
        g.drawImage(imageBank.getCachedImage(123), 120, 34, 17);
        g.drawImage(player.sprites.getCachedImage(3 + player.shipType[0] * 5), 120, 96, 3);
        drawShadowText(g, shipStatLabels.substring(0, 4), 24, 126, 16504619, 3887461, 20);
        drawShadowText(g, (new StringBuffer()).append(player.hull[0]).append("/").append(player.maxHull[0]).toString(), 149, 126, 16777215, 3887461, 20);
        drawShadowText(g, shipStatLabels.substring(4, 8), 24, 158, 16504619, 3887461, 20);
        drawShadowText(g, (new StringBuffer()).append(player.crew[0]).append("/").append(player.maxCrew[0]).toString(), 149, 158, 16777215, 3887461, 20);
        drawShadowText(g, shipStatLabels.substring(8, 12), 24, 190, 16504619, 3887461, 20);
        drawShadowText(g, (new StringBuffer()).append(player.maxWeight - player.freeCapacity()).append("/").append(player.maxWeight).toString(), 149, 190, 16777215, 3887461, 20);
        drawShadowText(g, shipStatLabels.substring(12, 16), 24, 222, 16504619, 3887461, 20);
        drawShadowText(g, (new StringBuffer()).append(player.firepower[0]).append("").toString(), 149, 222, 16777215, 3887461, 20);
        // Each held slot shows goods icon 181 + iconIndex and its count in sprite digits, 54
        // pixels apart; empty slots are skipped.
        for(int slot = 0; slot < 4; slot++)
        {
            short goods = player.slotItems[slot];
            short count;
            if((count = player.slotCounts[slot]) != 0)
            {
                g.drawImage(imageBank.getCachedImage(181 + cityView.iconIndex[goods]), 9 + slot * 54, 257, 20);
                drawNumber((new StringBuffer()).append(count).append("").toString(), 9 + slot * 54 + 22, 262, 7, 11, 1);
            }
        }

        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Outlined text: the shadow colour at four one-pixel offsets, then color on top.
     */
    public static void drawShadowText(Graphics g, String s, int x, int y, int color, int shadowColor, int anchor)
    {
        g.setColor(shadowColor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Port header with portrait 140, age, gold and year. The age is date[0] - 693 + 21, so 28 when
     * date[0] is 700. The year is drawn plain and then again with a shadow at the same place.
     */
    public final void drawCityHeader(Graphics g)
    {
        g.drawImage(imageBank.getCachedImage(140), 40, 48, 3);
        drawShadowText(g, (new StringBuffer()).append(ScriptRunner.date[0] - 693 + 21).append("\u5c81").toString(), 71, 28, 16776883, 3232874, 20);
        drawShadowText(g, (new StringBuffer()).append(player.gold).append("\u4e24").toString(), 120, 54, 16772233, 3232874, 20);
        g.setColor(1859779);
        g.drawString((new StringBuffer()).append(ScriptRunner.date[0]).append("\u5e74").toString(), 151, 28, 20);
        drawShadowText(g, (new StringBuffer()).append(ScriptRunner.date[0]).append("\u5e74").toString(), 151, 28, 16777215, 3232874, 20);
        g.drawImage(imageBank.getCachedImage(165), 87, 53, 20);
    }

    /**
     * Sea action menu of mode 68. Back goes to mode 20, and confirm with -6 or 53 opens mode 71,
     * 51 or 53. With no frame check, keys act from the first frame.
     */
    private void drawActionMenu(Graphics g)
    {
        switch(GameCanvas.keyCode)
        {
        case -7:
            setMode(20);
            break;

        case -6:
        case 53:
            switch(cursor)
            {
            case 0:
                setMode(71);
                break;

            case 1:
                setMode(51);
                break;

            case 2:
                setMode(53);
                break;

            default:
                break;
            }
            break;

        case -2:
        case 56:
            cursor = GameCanvas.nextIndex(cursor, 3, true);
            break;

        case -1:
        case 50:
            cursor = GameCanvas.prevIndex(cursor, 3, true);
            break;

        default:
            break;
        }
        int y = 210;
        int width = 26 + (charWidth << 2);
        drawFrame(g, 2, 210, width, 92);
        for(int option = 0; option < 3; option++)
        {
            if(option == cursor)
            {
                drawOutlinedText(g, messages.getLine(option + 32), 2 + (width >> 1), y + 9 + 4, 17);
            } else
            {
                drawShadowText(g, messages.getLine(option + 32), 2 + (width >> 1), y + 9 + 4, 16777215, 0, 17);
            }
            y += 22;
        }
    }

    /**
     * Sea menu of mode 69. Back and option 2 both end at setMode(20); option 2 first opens the
     * dialogState 7 question, whose back choice returns to mode 69. Options 0 and 1 hand over to
     * owner states 8 and 3, and cursor moves skip the mode change.
     */
    private void drawAltMenu(Graphics g)
    {
        if(dialogOpen)
        {
            return;
        }
        handled:
        {
            switch(GameCanvas.keyCode)
            {
            case -7:
                break;

            case -6:
            case -5:
            case 53:
                switch(cursor)
                {
                case 0:
                    FrontEnd.archiveCaller = 69;
                    game.pendingSave = true;
                    game.setNextState(8);
                    return;

                case 1:
                    game.setNextState(3);
                    return;

                case 2:
                    dialogState = 7;
                    showPrompt(messages.getLine(38), "");
                    dialogPhase = 3;
                    break;

                default:
                    break;
                }
                break;

            case -2:
            case 56:
                cursor = GameCanvas.nextIndex(cursor, 3, true);
                break handled;

            case -1:
            case 50:
                cursor = GameCanvas.prevIndex(cursor, 3, true);
                break handled;

            default:
                break handled;
            }
            setMode(20);
        }
        int width = 26 + (charWidth << 2);
        int y = 210;
        drawFrame(g, 2, 210, width, 92);
        for(int option = 0; option < 3; option++)
        {
            if(option == cursor)
            {
                drawOutlinedText(g, messages.getLine(option + 35), 2 + (width >> 1), y + 9 + 4, 17);
            } else
            {
                drawShadowText(g, messages.getLine(option + 35), 2 + (width >> 1), y + 9 + 4, 16777215, 0, 17);
            }
            y += 22;
        }
    }

    // Sea menu whose four icons slide in from the bottom and slide out again when closed.
    private void drawSeaMenu(Graphics g)
    {
        // Keys wait until the icons have slid in, from frame 9.
        if(frameCounter > 8)
        {
            switch(GameCanvas.keyCode)
            {
            case -7:
                // Back starts the slide-out from frame 8 down to 0, after which the mode returns
                // to 16.
                if(!closing)
                {
                    closing = true;
                    frameCounter = 8;
                }
                break;

            case -6:
            case -5:
            case 53:
                if(cursor == 1)
                {
                    if(itemIds.length() != 0)
                    {
                        itemIds.delete(0, itemIds.length());
                    }
                    for(int ship = 0; ship < player.shipCount; ship++)
                    {
                        if(ship != 0 && player.shipArea[ship] == camera.areaId && player.shipActive[ship] != 0)
                        {
                            int shipX = player.getPosition(ship, 0);
                            int shipY = player.getPosition(ship, 1);
                            if(shipX >= 10 && shipX <= 230 && shipY >= 10 && shipY <= 310)
                            {
                                itemIds.append((char) ship);
                            }
                        }
                    }
                    itemCount = itemIds.length();
                    if(itemCount > 0)
                    {
                        setMode(67);
                        break;
                    }
                    dialogState = 8;
                    showDialog(messages.getLine(39), "");
                    dialogPhase = 2;
                    break;
                }
                // Other options open mode 66 + cursor: 66 for option 0, 68 for 2 and 69 for 3.
                setMode(66 + cursor);
                break;

            case -2:
            case 56:
                cursor = GameCanvas.nextIndex(cursor, 4, true);
                break;

            case -1:
            case 50:
                cursor = GameCanvas.prevIndex(cursor, 4, true);
                break;

            default:
                break;
            }
        }
        if(closing)
        {
            frameCounter--;
            if(frameCounter <= 0)
            {
                closing = false;
                setMode(16);
            }
        } else
        {
            frameCounter++;
        }
        g.drawImage(imageBank.getCachedImage(138), 2, 302, 20);
        if(frameCounter < 8)
        {
            for(int option = 0; option < 4; option++)
            {
                // Each icon slides up from y 302 to its row at 186 + 29 * option; for example, at
                // frame 4 the first icon is 58 pixels below its place.
                int slide = (8 - frameCounter) * (302 - (186 + option * 29)) / 8;
                g.drawImage(imageBank.getCachedImage(136), 2, 186 + option * 29 + slide, 20);
                g.drawImage(imageBank.getCachedImage(option + 132), 23, 201 + option * 29 + slide, 3);
            }
        } else
        {
            for(int option = 0; option < 4; option++)
            {
                g.drawImage(imageBank.getCachedImage(136), 2, 186 + option * 29, 20);
                g.drawImage(imageBank.getCachedImage(option + 132), 23, 201 + option * 29, 3);
                if(cursor == option)
                {
                    drawShadowText(g, messages.getLine(25 + cursor), 48, 190 + option * 29, 16777215, 0, 20);
                }
            }
        }
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Sea HUD: the bottom bar (except in mode 72), the date as sprite digits with separator images
     * 214 to 216, and the weather icon. Outside the menu modes 20, 67, 68 and 69 it adds the crew
     * and hull bars and the food count.
     */
    public final void drawHud(Graphics g)
    {
        if(mode != 72)
        {
            g.drawImage(imageBank.getCachedImage(137), 2, 302, 20);
        }
        drawNumber((new StringBuffer()).append(ScriptRunner.date[0]).append("").toString(), 4, 4, 7, 11, 1);
        g.drawImage(imageBank.getCachedImage(214), 29, 3, 20);
        int x = 29 + (imageBank.currentImage.getWidth() + 1);
        drawNumber((new StringBuffer()).append(ScriptRunner.date[1]).append("").toString(), x, 4, 7, 11, 1);
        // 16 pixels leaves room for two 7-pixel digits and their gaps.
        x += 16;
        g.drawImage(imageBank.getCachedImage(215), x, 3, 20);
        x += imageBank.currentImage.getWidth() + 1;
        drawNumber((new StringBuffer()).append(ScriptRunner.date[2] + 1).append("").toString(), x, 4, 7, 11, 1);
        x += 16;
        g.drawImage(imageBank.getCachedImage(216), x, 3, 20);
        g.drawImage(imageBank.getCachedImage(177 + weatherType), 4, 20, 20);
        if(mode != 20 && mode != 67 && mode != 68 && mode != 69)
        {
            g.drawImage(imageBank.getCachedImage(168), 178, 257, 20);
            g.drawImage(imageBank.getCachedImage(169), 176, 275, 20);
            g.drawImage(imageBank.getCachedImage(170), 176, 293, 20);
            g.setColor(0);
            g.drawRect(200, 263, 20, 4);
            g.drawRect(200, 281, 20, 4);
            player.drawBar(g, 201, 264, 19, 3, player.maxCrew[0], player.crew[0], 8516352);
            player.drawBar(g, 201, 282, 19, 3, player.maxHull[0], player.hull[0], 16773120);
            drawOutlinedText(g, (new StringBuffer()).append(player.food).append("").toString(), 197, 295, 20);
            // Image 224 is drawn at the bottom-right corner (anchor 40 is BOTTOM|RIGHT) when
            // neither item 9 nor item 7 is owned.
            if(game.item9Owned < 1 && game.item7Owned < 1)
            {
                imageBank.getCachedImage(224);
                g.drawImage(imageBank.currentImage, 240, 320, 40);
            }
        }
    }

    /**
     * Builds the number from the digits before the first -1, so {4, 0, -1, -1} gives 40, and keeps
     * it in inputValue.
     */
    private int getInputNumber()
    {
        inputValue = 0;
        for(int i = 0; i < digitBuffer.length && digitBuffer[i] != -1; i++)
        {
            inputValue = inputValue * 10 + digitBuffer[i];
        }

        return inputValue;
    }

    /**
     * Full-screen entry form: heading, prompt, typed digits, current gold, and the total at
     * priceEach per unit with the sign chosen by buying.
     */
    private void drawNumberEntry(Graphics g)
    {
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(12951155);
        g.drawLine(9, 75, 231, 75);
        g.setColor(14989430);
        g.drawLine(9, 76, 231, 76);
        g.setColor(12159317);
        g.fillRect(9, 78, 222, 30);
        g.setColor(16774459);
        g.drawString(promptText.toString(), 23, 82, 20);
        g.setColor(10516799);
        g.drawString(headingText.toString(), 120, 32, 17);
        g.setColor(10516799);
        g.drawRect(132, 78, 81, 26);
        g.setColor(16777215);
        g.fillRect(133, 79, 79, 24);
        g.setColor(0);
        String s = "";
        // Typed digits are joined up to the first empty place.
        for(int i = 0; i < digitBuffer.length && digitBuffer[i] != -1; i++)
        {
            s = (new StringBuffer()).append(s).append(digitBuffer[i]).append("").toString();
        }

        g.drawString(s, 139, 82, 20);
        g.setColor(10516799);
        g.drawString(messages.getLine(4), 35, 133, 20);
        g.drawString(messages.getLine(5), 35, 181, 20);
        g.setColor(0);
        g.drawString((new StringBuffer()).append(formatMoney(player.gold)).append(" \u4e24").toString(), 115, 133, 20);
        if(buying)
        {
            g.drawString((new StringBuffer()).append("+").append(formatMoney(getInputNumber() * priceEach)).append(" \u4e24").toString(), 115, 181, 20);
        } else
        {
            g.drawString((new StringBuffer()).append("-").append(formatMoney(getInputNumber() * priceEach)).append(" \u4e24").toString(), 115, 181, 20);
        }
        g.setColor(12951155);
        g.drawLine(9, 219, 231, 219);
        g.setColor(14989430);
        g.drawLine(9, 220, 231, 220);
        g.setColor(10516799);
        g.drawString(messages.getLine(0), 120, 225, 17);
        g.drawString(messages.getLine(1), 120, 249, 17);
        FrontEnd.drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    // Draws the wrapped lines starting at firstRow; with reveal set the text is revealed one character per call.
    private void drawTalkText(Graphics g, String text, int x, int y, int color, boolean reveal, int maxRows)
    {
        // charsRevealed grows on every call, also when reveal is false.
        charsRevealed++;
        lineDone = false;
        int start = 0;
        g.setColor(color);
        int shown = 0;
        int line = 0;
        int row = 0;
        // Walks the layout from row 0 but draws only rows from firstRow on, at most maxRows of
        // them, 22 pixels apart. shown totals the full lengths of rows already drawn, so
        // charsRevealed spreads across them: with rows of 5 and 5 and charsRevealed 7, row 0 shows
        // 5 characters and row 1 shows 2.
        while(row < maxRows && line < lineLayout[0])
        {
            if(line >= firstRow)
            {
                int length;
                if(reveal)
                {
                    if(charsRevealed - shown < lineLayout[line + 1])
                    {
                        length = charsRevealed - shown;
                    } else
                    {
                        length = lineLayout[line + 1];
                        // row == 1 matches the two-row pages used by the dialogue modes.
                        if(row == 1 || line == lineLayout[0] - 1)
                        {
                            lineDone = true;
                        }
                    }
                } else
                {
                    length = lineLayout[line + 1];
                    if(row == 1 || line == lineLayout[0] - 1)
                    {
                        lineDone = true;
                    }
                }
                if(length < 0)
                {
                    length = 0;
                }
                String part;
                // A row whose range would run past the end of text is drawn as an empty string.
                if(start <= text.length() && start + length <= text.length())
                {
                    part = text.substring(start, start + length);
                } else
                {
                    part = "";
                }
                drawShadowText(g, part, x, y + row * 22, 16777215, 3232874, 20);
                shown += lineLayout[line + 1];
                row++;
            }
            line++;
            // After the increment, lineLayout[line] is the length of the row just passed, so start
            // becomes the offset of the next row.
            start += lineLayout[line];
        }
    }

    /**
     * Starts scene dialogue with the given backdrop: loads the first segment's speaker, side and
     * text, then enters mode 24. segmentLine is 0 here, so the text line is lineStart[scene].
     * readSceneData must have run first.
     */
    public final void startScene(int scene, int background)
    {
        sceneIndex = scene;
        selectedCity = background;
        segmentLine = 0;
        speakerId = speakerIds[lineStart[scene]];
        speakerSide = speakerSides[lineStart[scene]];
        talkText = (new StringBuffer()).append(characterNames.getLine(speakerId)).append("\uff1a").append(newsTexts.getLine(lineStart[sceneIndex] | segmentLine)).toString();
        lineLayout = TextLines.wrapText(talkText, 100, 7);
        firstRow = 0;
        lineDone = false;
        setMode(24);
    }

    /**
     * Shows s in the talk box of mode 48 beside portrait image 140 + portrait. setMode(48) clears
     * the reveal state, and the box later returns to the mode that was active when this was
     * called.
     */
    public final void startTalkText(String s, int portrait)
    {
        talkText = s;
        portraitIndex = portrait;
        lineLayout = TextLines.wrapText(talkText, 100, 7);
        firstRow = 0;
        setMode(48);
    }

    /**
     * Shows newsTexts line lineStart[scene] as the mode 65 caption. charsRevealed is zeroed after
     * setMode because setMode does not reset it for mode 65.
     */
    public final void showCaption(int scene)
    {
        talkText = newsTexts.getLine(lineStart[scene]);
        setMode(65);
        charsRevealed = 0;
    }

    /**
     * Fills script array 6 for the script menu with 3 options whose action ids are first, second
     * and third, then enters mode 72.
     */
    public final void startVoyage(int first, int second, int third)
    {
        mapLoader.setVar(6, 6, 3);
        mapLoader.setVar(6, 8, first);
        mapLoader.setVar(6, 9, second);
        mapLoader.setVar(6, 10, third);
        setMode(72);
    }

    /**
     * Marks item as found and new, then shows the discovery banner of mode 73 with its sound.
     */
    public final void discoverItem(int item)
    {
        Fleet.discovered[item] = 1;
        Fleet.newDiscoveries[item] = 1;
        setMode(73);
        GameCanvas.playSound(game.soundDiscover);
    }

    /**
     * Script menu of mode 72. Up and down move through as many options as entry 6 of array 6
     * holds, and confirm writes the cursor to entry 0 and runs the map script. The box is centred
     * and ends 20 pixels above the bottom, so 3 options give height 86 at y 214.
     */
    private void drawScriptMenu(Graphics g)
    {
        frameCounter++;
        if(frameCounter > 2)
        {
            switch(GameCanvas.keyCode)
            {
            case -6:
            case -5:
            case 53:
                mapLoader.setVar(6, 0, cursor);
                mapLoader.run();
                break;

            case -2:
            case 56:
                cursor = GameCanvas.nextIndex(cursor, mapLoader.getVar(6, 6), false);
                break;

            case -1:
            case 50:
                cursor = GameCanvas.prevIndex(cursor, mapLoader.getVar(6, 6), false);
                break;

            default:
                break;
            }
        }
        camera.draw(g);
        camera.drawOverlay(g);
        drawHud(g);
        drawParticles(g);
        int count;
        int height = (count = mapLoader.getVar(6, 6)) * 22 + 20;
        int width = (charWidth << 2) + 20;
        int left = 240 - width >> 1;
        int top = 320 - height - 20;
        drawFrame(g, left, top, width, height);
        top += 10;
        for(int option = 0; option < count; option++)
        {
            g.setColor(0);
            if(option == cursor)
            {
                g.setColor(65535);
            }
            g.drawString(actionNames.getLine(mapLoader.getVar(6, option + 8)), 120, top, 17);
            top += 22;
        }

        FrontEnd.drawLeftSoftkey("\u6267\u884c", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("", 16503595, 3887717);
    }

    /**
     * Reads the dialogue tables: actor count and image offsets, scene count, segment count, each
     * scene's first segment as an unsigned byte, each scene's segment count, then a speaker id and
     * side byte per segment. The counts are read as signed bytes, so a count byte above 127 reads
     * as negative.
     */
    public final void readSceneData(DataInputStream dis)
        throws IOException
    {
        actorCount = dis.readByte();
        actorImages = new byte[actorCount];
        dis.readFully(actorImages);
        sceneCount = dis.readByte();
        segmentCount = dis.readShort();
        speakerIds = new byte[segmentCount];
        speakerSides = new byte[segmentCount];
        lineStart = new short[sceneCount];
        sceneLineCounts = new byte[sceneCount];
        for(int i = 0; i < sceneCount; i++)
        {
            lineStart[i] = dis.readByte();
            if(lineStart[i] < 0)
            {
                // Masking turns a negative byte into 0 to 255, so -56 becomes 200.
                lineStart[i] &= 0xff;
            }
        }

        dis.readFully(sceneLineCounts);
        for(int j = 0; j < segmentCount; j++)
        {
            speakerIds[j] = dis.readByte();
            speakerSides[j] = dis.readByte();
        }
    }

    /**
     * Prepares number entry with heading, prompt, price per unit and the minus sign, then enters
     * mode 41, whose setMode case clears the digits.
     */
    private void showPurchaseDialog(String heading, String prompt, int price, boolean flag)
    {
        headingText.delete(0, headingText.length());
        headingText.append(heading);
        promptText.delete(0, promptText.length());
        promptText.append(prompt);
        priceEach = price;
        buying = false;
        setMode(41);
    }

    /**
     * Builds pathFinder from the graph read by readMapData, which must run first.
     */
    public final void initPathFinder()
    {
        pathFinder = new ScriptRunner(this);
        pathFinder.load(nodeCount, nodeIndex, nodeCosts, linkTargets, linkWeights);
        pathFinder.bindArray(3, commands);
        pathFinder.bindArray(4, extraCommands);
    }

    /**
     * Reads a graph in the same layout as readMapData into a new mapLoader. It binds arrays 3 and
     * 4 and a fresh 12-entry scoreCounts as array 6, so each call replaces both mapLoader and
     * scoreCounts.
     */
    public final void loadMapData(DataInputStream dis)
        throws IOException
    {
        mapLoader = new ScriptRunner(this);
        int count = dis.readUnsignedShort();
        short[] offsets = new short[count + 1];
        for(int j = 0; j <= count; j++)
        {
            offsets[j] = dis.readShort();
        }

        short length = offsets[count];
        byte[] costs = new byte[length + 1];
        byte[] targets = new byte[length];
        byte[] weights = new byte[length];
        dis.readFully(costs);
        dis.readFully(targets);
        dis.readFully(weights);
        mapLoader.load(count, offsets, costs, targets, weights);
        mapLoader.bindArray(3, commands);
        mapLoader.bindArray(4, extraCommands);
        scoreCounts = new int[12];
        mapLoader.bindArray(6, scoreCounts);
    }

    /**
     * Returns to mode 16 and runs the map script once.
     */
    private void returnToCity()
    {
        setMode(16);
        mapLoader.run();
    }

    /**
     * Upgrade menu of mode 82 with four rows; up and down stay within 0 to 3. Confirm passes the
     * row to mode 85 as upgradeKind, and back returns to mode 81.
     */
    private void drawUpgradeMenu(Graphics g)
    {
        frameCounter++;
        if(frameCounter > 2)
        {
            switch(GameCanvas.keyCode)
            {
            case -7:
                setMode(81);
                return;

            case -6:
            case -5:
            case 53:
                cityView.upgradeKind = selectedIndex;
                setMode(85);
                break;

            case -2:
            case 56:
                selectedIndex++;
                if(selectedIndex >= 4)
                {
                    selectedIndex = 3;
                }
                break;

            case -1:
            case 50:
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
                break;

            default:
                break;
            }
        }
        drawBackground(g);
        g.drawImage(imageBank.getCachedImage(128), 120, 14, 17);
        drawShadowText(g, "\u9009\u62e9\u5347\u7ea7\u79cd\u7c7b", 120, 14, 16763227, 3886181, 17);
        g.drawImage(imageBank.getCachedImage(123), 120, 34, 17);
        g.drawImage(player.sprites.getCachedImage(3 + player.shipType[0] * 5), 120, 96, 3);
        int y = 126;
        for(int option = 0; option < 4; option++)
        {
            if(option == selectedIndex)
            {
                g.setColor(12951155);
                g.fillRect(9, y, 222, 30);
            }
            drawShadowText(g, (new StringBuffer()).append("\u5347\u7ea7").append(messages.getLine(option + 41)).toString(), 120, y, 16777215, 3232874, 17);
            y += 30;
        }

        FrontEnd.drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Docks at city: selects it, clears inCity and any dialog, and returns to the port slot row at
     * slot 0. It then queues the city's script with command 0 and plays port music.
     */
    public final void loadCity(int city)
    {
        cityView.selectedIndex = city;
        cityView.slotIndex = city;
        selectedCity = cityView.getSceneId();
        inCity = false;
        setMode(16);
        // Set after setMode(16), which has just restored the last slot, so the slot row opens at
        // 0.
        cityView.selectedSlot = 0;
        dialogOpen = false;
        commands[0] = 0;
        mapLoader.setNode(1 + cityView.selectedIndex);
        int track;
        if(game.musicIndex == 0)
        {
            track = 0;
        } else
        if(game.musicIndex == 1)
        {
            track = GameCanvas.randomInt(1, 6);
        } else
        {
            track = GameCanvas.randomInt(1, 3);
        }
        // City 0 plays home music whenever music is on; the random track is drawn first in either
        // case.
        if(city == 0 && game.musicIndex != 0)
        {
            GameCanvas.playSound(game.homeMusic);
            return;
        }
        switch(track)
        {
        case 1:
            GameCanvas.playSound(game.portMusic1);
            return;

        case 2:
            GameCanvas.playSound(game.portMusic2);
            return;

        case 3:
            GameCanvas.playSound(game.portMusic3);
            break;

        default:
            break;
        }
    }

}
