import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The player's fleet and the other ships.
 */
public final class Fleet {
    static int[] mapData;
    static byte[] discovered;
    static int[] newDiscoveries;
    static int[] rumorFlags;
    static byte[] itemCategory;
    static byte[] itemIcon;
    static int[] meritValue;
    GameScreen game;
    ImageBin sprites;
    int gold;
    int deposit;
    int food;
    int[] crew = new int[1];
    int[] maxCrew = new int[1];
    int[] hull = new int[1];
    int[] maxHull = new int[1];
    int[] firepower = new int[1];
    int[] shipType = new int[1];
    int maxWeight;
    int hullBonus;
    int crewBonus;
    int weightBonus;
    int firepowerBonus;
    int rank;
    int score;
    int[] thresholds = new int[8];
    short[] slotItems = new short[4];
    short[] slotCounts = new short[4];
    int delay;
    int menuDelay;
    int elapsedDays;
    int destination;
    int discovery;
    int heading;
    int targetHeading;
    int shipCount = 1;
    int[] posX = new int[1];
    int[] posY = new int[1];
    int[] nodeIds = new int[1];
    int[] shipArea = new int[1];
    int[] shipActive = new int[1];
    /** The other ships' routes: tile x and y of each route's points, by route and step. */
    private byte[][] routeX;
    private byte[][] routeY;
    /** Per ship, the route point it sails to, and the course it last sailed (as heading). */
    private int[] steps = new int[1];
    private int[] courses = new int[1];
    /** Pixel step per heading 0-7: up, up-right, right, down-right, down, down-left, left, up-left. */
    private static final int[] STEP_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] STEP_Y = {-1, -1, 0, 1, 1, 1, 0, -1};
    /** Four level caps a ship type, from loadShips. */
    private short[] shipCaps;
    /** A new game's values, from loadCargo. */
    private int[] startValues;

    public Fleet(GameScreen owner) {
        this.game = owner;
    }

    /**
     * Per ship type, the level caps of the four upgrade kinds: 0 hull, 1 crew, 2 weight, 3
     * firepower.
     */
    final void loadShips(DataInputStream dis) throws IOException {
        this.shipCaps = new short[dis.readByte() << 2];
        for (int i = 0; i < this.shipCaps.length; ++i) {
            this.shipCaps[i] = dis.readShort();
        }
    }

    /**
     * The ships at sea: a count byte (ship 0, the player's, included), then for each other ship
     * its type, area and route bytes and its crew, hull and firepower shorts. The per-ship arrays
     * are made anew at that size; ship 0 keeps its values.
     */
    final void loadCrew(DataInputStream dis) throws IOException {
        this.shipCount = dis.readByte();
        this.crew = this.resized(this.crew);
        this.maxCrew = this.resized(this.maxCrew);
        this.hull = this.resized(this.hull);
        this.maxHull = this.resized(this.maxHull);
        this.firepower = this.resized(this.firepower);
        this.shipType = this.resized(this.shipType);
        this.posX = this.resized(this.posX);
        this.posY = this.resized(this.posY);
        this.nodeIds = this.resized(this.nodeIds);
        this.shipArea = this.resized(this.shipArea);
        this.shipActive = this.resized(this.shipActive);
        this.steps = new int[this.shipCount];
        this.courses = new int[this.shipCount];
        for (int ship = 1; ship < this.shipCount; ship++) {
            this.shipType[ship] = dis.readByte();
            this.shipArea[ship] = dis.readByte();
            this.nodeIds[ship] = dis.readByte();
            this.crew[ship] = this.maxCrew[ship] = dis.readShort();
            this.hull[ship] = this.maxHull[ship] = dis.readShort();
            this.firepower[ship] = dis.readShort();
            this.shipActive[ship] = 1;
        }
    }

    private int[] resized(int[] values) {
        int[] result = new int[this.shipCount];
        result[0] = values[0];
        return result;
    }

    /**
     * A new game's gold, deposit, food, crew, ship type, then its date.
     */
    final void loadCargo(DataInputStream dis) throws IOException {
        this.startValues = new int[dis.readByte()];
        for (int i = 0; i < this.startValues.length; ++i) {
            this.startValues[i] = dis.readInt();
        }
    }

    /**
     * The score that raises each rank.
     */
    final void loadPorts(DataInputStream dis) throws IOException {
        this.thresholds = new int[dis.readByte()];
        for (int i = 0; i < this.thresholds.length; ++i) {
            this.thresholds[i] = dis.readInt();
        }
    }

    /**
     * The discoverable items: their count, then each one's category (the tab of mode 54), then
     * each one's icon (image 103 + icon), then each one's merit as a short; last, the number of
     * script variables in mapData (script array 5).
     */
    final void loadEvents(DataInputStream dis) throws IOException {
        int count = dis.readByte();
        itemCategory = new byte[count];
        itemIcon = new byte[count];
        meritValue = new int[count];
        discovered = new byte[count];
        newDiscoveries = new int[count];
        rumorFlags = new int[count];
        dis.readFully(itemCategory);
        dis.readFully(itemIcon);
        for (int item = 0; item < count; ++item) {
            meritValue[item] = dis.readShort();
        }
        mapData = new int[dis.readByte()];
    }

    /**
     * The ships' routes, then the pathFinder's script program. Routes: a count byte, then per
     * route a point count byte and each point's tile x and y bytes. Each ship starts at the first
     * point of its route (nodeIds).
     */
    final void loadRoutes(DataInputStream dis) throws IOException {
        this.routeX = new byte[dis.readByte()][];
        this.routeY = new byte[this.routeX.length][];
        for (int route = 0; route < this.routeX.length; route++) {
            this.routeX[route] = new byte[dis.readByte()];
            this.routeY[route] = new byte[this.routeX[route].length];
            for (int step = 0; step < this.routeX[route].length; step++) {
                this.routeX[route][step] = dis.readByte();
                this.routeY[route][step] = dis.readByte();
            }
        }
        for (int ship = 1; ship < this.shipCount; ship++) {
            this.placeAt(this.nodeX(this.nodeIds[ship], 0) << 4, this.nodeY(this.nodeIds[ship], 0) << 4, ship);
        }
        this.game.readMapData(dis);
        this.game.initPathFinder();
    }

    /**
     * A new game's start: the player's ship and money from the cargo section, empty holds, rank 0,
     * the other ships afloat again, the first date, no item found or heard of and the script
     * variables at 0.
     */
    final void reset() {
        this.gold = this.startValues[0];
        this.deposit = this.startValues[1];
        this.food = this.startValues[2];
        this.shipType[0] = this.startValues[4];
        this.hullBonus = 0;
        this.crewBonus = 0;
        this.weightBonus = 0;
        this.firepowerBonus = 0;
        this.rank = 0;
        this.score = 0;
        for (int slot = 0; slot < 4; ++slot) {
            this.slotItems[slot] = 0;
            this.slotCounts[slot] = 0;
        }
        this.recalc();
        for (int ship = 1; ship < this.shipCount; ++ship) {
            this.hull[ship] = this.maxHull[ship];
            this.shipActive[ship] = 1;
            this.steps[ship] = 0;
        }
        this.crew[0] = this.startValues[3];
        this.hull[0] = this.maxHull[0];
        System.arraycopy(this.startValues, 5, ScriptRunner.date, 0, 5);
        if (discovered != null) {
            for (int item = 0; item < discovered.length; ++item) {
                discovered[item] = 0;
                newDiscoveries[item] = 0;
                rumorFlags[item] = 0;
            }
            for (int i = 0; i < mapData.length; ++i) {
                mapData[i] = 0;
            }
        }
    }

    final void placeAt(int x, int y, int ship) {
        this.posX[ship] = x;
        this.posY[ship] = y;
    }

    /**
     * Tile x of point step of route node.
     */
    final int nodeX(int node, int step) {
        return this.routeX[node][step];
    }

    final int nodeY(int node, int step) {
        return this.routeY[node][step];
    }

    /**
     * Adds to the slot that holds these goods, else to an empty slot; with four other kinds held
     * there is no slot and nothing is added.
     */
    final boolean canAdd(int goods, int count) {
        int free = -1;
        for (int slot = 3; slot >= 0; --slot) {
            if (this.slotCounts[slot] > 0 && this.slotItems[slot] == goods) {
                this.slotCounts[slot] = (short)(this.slotCounts[slot] + count);
                return true;
            }
            if (this.slotCounts[slot] == 0) {
                free = slot;
            }
        }
        if (free < 0) {
            return false;
        }
        this.slotItems[free] = (short)goods;
        this.slotCounts[free] = (short)count;
        return true;
    }

    /**
     * A slot whose count reaches 0 is empty again.
     */
    final void removeItem(int goods, int count) {
        for (int slot = 0; slot < 4; ++slot) {
            if (this.slotCounts[slot] > 0 && this.slotItems[slot] == goods) {
                this.slotCounts[slot] = (short)(this.slotCounts[slot] - count);
                return;
            }
        }
    }

    /**
     * Goods and food share the ship's weight.
     */
    final int freeCapacity() {
        int free = this.maxWeight - this.food;
        for (int slot = 0; slot < 4; ++slot) {
            free -= this.slotCounts[slot];
        }
        return free;
    }

    /**
     * How much of these goods is held.
     */
    final int getCapacity(int goods) {
        for (int slot = 0; slot < 4; ++slot) {
            if (this.slotCounts[slot] > 0 && this.slotItems[slot] == goods) {
                return this.slotCounts[slot];
            }
        }
        return 0;
    }

    /**
     * Whether mode 40's cursor is on a held slot that can be sold; the list is empty when nothing
     * is held.
     */
    final boolean canStore() {
        return this.game.cityView.cursor < this.game.itemIds.length();
    }

    final int levelCap(int type, int kind) {
        return this.shipCaps[(type << 2) + kind];
    }

    /**
     * Each upgrade kind is its cap for the ship type plus the bonus bought at the shipyard.
     */
    final void recalc() {
        int type = this.shipType[0];
        this.maxHull[0] = this.levelCap(type, 0) + this.hullBonus;
        this.maxCrew[0] = this.levelCap(type, 1) + this.crewBonus;
        this.maxWeight = this.levelCap(type, 2) + this.weightBonus;
        this.firepower[0] = this.levelCap(type, 3) + this.firepowerBonus;
    }

    /**
     * Fills the part of width that value is of max.
     */
    final void drawBar(Graphics g, int x, int y, int width, int height, int max, int value, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, width * value / max, height);
    }

    /**
     * Mode 64, the hold: the background and title.
     */
    final void beginDraw() {
        Graphics g = GameCanvas.graphics;
        g.drawImage(this.game.imageBank.getCachedImage(122), 0, 0, 20);
        g.drawImage(this.game.imageBank.getCachedImage(128), 120, 14, 17);
        GameScreen.drawShadowText(g, "\u8239\u8231", 120, 14, 16763227, 3886181, 17);
    }

    /**
     * One row a held slot, 30 px apart, then the food.
     */
    final void drawInventory(Graphics g) {
        int y = 54;
        for (int slot = 0; slot < 4; ++slot) {
            if (this.slotCounts[slot] == 0) continue;
            g.drawImage(this.game.imageBank.getCachedImage(181 + this.game.cityView.iconIndex[this.slotItems[slot]]), 15, y, 20);
            GameScreen.drawShadowText(g, this.game.cityView.texts.getLine(this.slotItems[slot]), 55, y, 16777215, 3232874, 20);
            GameScreen.drawShadowText(g, new StringBuffer().append(this.slotCounts[slot]).append("").toString(), 160, y, 16777215, 3232874, 20);
            y += 30;
        }
        GameScreen.drawShadowText(g, new StringBuffer().append("\u98df\u6c34 ").append(this.food).toString(), 55, y, 16777215, 3232874, 20);
    }

    /**
     * The back key returns to the mode that opened the hold.
     */
    final void endDraw() {
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
        if (GameCanvas.keyCode == -7) {
            this.game.setMode(this.game.previousMode);
        }
    }

    /**
     * Slot k is the 192 bytes at 1 + k * 192 of the record, and bit k of byte 609 marks it saved.
     * The fields are written in loadGame's order.
     */
    final void saveGame(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        TradePanel port = this.game.cityView;
        FrontEnd screen = this.game.game;
        try {
            out.writeInt(this.gold);
            out.writeInt(this.deposit);
            out.writeShort(this.food);
            out.writeShort(this.crew[0]);
            out.writeShort(this.hull[0]);
            out.writeByte(this.shipType[0]);
            out.writeShort(this.hullBonus);
            out.writeShort(this.crewBonus);
            out.writeShort(this.weightBonus);
            out.writeShort(this.firepowerBonus);
            out.writeByte(this.rank);
            out.writeInt(this.score);
            out.writeInt(this.elapsedDays);
            for (int i = 0; i < 4; ++i) {
                out.writeShort(this.slotItems[i]);
                out.writeShort(this.slotCounts[i]);
            }
            for (int i = 0; i < discovered.length; ++i) {
                out.writeByte(discovered[i]);
                out.writeByte(newDiscoveries[i]);
                out.writeByte(rumorFlags[i]);
            }
            for (int i = 0; i < 5; ++i) {
                out.writeShort(ScriptRunner.date[i]);
            }
            out.writeByte(port.selectedIndex);
            for (int city = 0; city < port.cityCount; ++city) {
                out.writeShort(port.levels[city]);
                out.writeShort(port.stats[city * 3]);
                out.writeShort(port.stats[city * 3 + 1]);
                out.writeInt(port.stats[city * 3 + 2]);
            }
            out.writeByte(screen.item1Owned);
            out.writeByte(screen.item7Owned);
            out.writeByte(screen.item8Owned);
            out.writeByte(screen.item9Owned);
            out.writeByte(screen.item10Owned);
            for (int i = 0; i < 4; ++i) {
                out.writeShort(this.game.extraCommands[i]);
            }
            for (int i = 0; i < mapData.length; ++i) {
                out.writeShort(mapData[i]);
            }
        } catch (IOException e) {
        }
        byte[] record = new byte[192];
        System.arraycopy(bytes.toByteArray(), 0, record, 0, bytes.size());
        GameCanvas.writeRecord(record, 1 + slot * 192);
        GameCanvas.writeRecord((byte)(GameCanvas.readRecordByte(609) | 1 << slot), 609, 0);
    }

    /**
     * Reads back what saveGame wrote and resumes play in the port of the save.
     */
    final void loadGame(int slot) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord(1 + slot * 192, 192)));
        TradePanel port = this.game.cityView;
        FrontEnd screen = this.game.game;
        int city = 0;
        try {
            this.gold = in.readInt();
            this.deposit = in.readInt();
            this.food = in.readShort();
            this.crew[0] = in.readShort();
            this.hull[0] = in.readShort();
            this.shipType[0] = in.readByte();
            this.hullBonus = in.readShort();
            this.crewBonus = in.readShort();
            this.weightBonus = in.readShort();
            this.firepowerBonus = in.readShort();
            this.rank = in.readByte();
            this.score = in.readInt();
            this.elapsedDays = in.readInt();
            for (int i = 0; i < 4; ++i) {
                this.slotItems[i] = in.readShort();
                this.slotCounts[i] = in.readShort();
            }
            for (int i = 0; i < discovered.length; ++i) {
                discovered[i] = in.readByte();
                newDiscoveries[i] = in.readByte();
                rumorFlags[i] = in.readByte();
            }
            for (int i = 0; i < 5; ++i) {
                ScriptRunner.date[i] = in.readShort();
            }
            city = in.readByte();
            for (int c = 0; c < port.cityCount; ++c) {
                port.levels[c] = in.readShort();
                port.stats[c * 3] = in.readShort();
                port.stats[c * 3 + 1] = in.readShort();
                port.stats[c * 3 + 2] = in.readInt();
            }
            screen.item1Owned = in.readByte();
            screen.item7Owned = in.readByte();
            screen.item8Owned = in.readByte();
            screen.item9Owned = in.readByte();
            screen.item10Owned = in.readByte();
            for (int i = 0; i < 4; ++i) {
                this.game.extraCommands[i] = in.readShort();
            }
            for (int i = 0; i < mapData.length; ++i) {
                mapData[i] = in.readShort();
            }
        } catch (IOException e) {
        }
        this.recalc();
        screen.setNextState(16);
        this.game.loadCity(city);
    }

    /**
     * At sea: the arrows (and 2, 4, 6, 8) set the course ship 0 turns to; the left soft key opens
     * the sea menu.
     */
    final void handleKey(int key) {
        switch (key) {
            case -1:
            case 50:
                this.targetHeading = 0;
                break;
            case -4:
            case 54:
                this.targetHeading = 2;
                break;
            case -2:
            case 56:
                this.targetHeading = 4;
                break;
            case -3:
            case 52:
                this.targetHeading = 6;
                break;
            case -6:
                this.game.setMode(20);
                break;
            default:
                break;
        }
    }

    /**
     * One frame at sea. Ship 0 turns one eighth toward targetHeading and, while a steering key is
     * held, sails 2 pixels along its heading unless that leaves the open sea; the other active
     * ships sail 1 pixel toward the next point of their route. Once delay has run out, a port
     * within 40 pixels on both axes opens the enter-port box (dialog state 0), or else an
     * undiscovered map object there opens the investigate box (state 9); opening either box
     * restarts delay, so it can't open again at once.
     */
    final void tick() {
        int turn = this.targetHeading - this.heading + 8 & 7;
        if (turn != 0) {
            this.heading = this.heading + (turn <= 4 ? 1 : 7) & 7;
        }
        int key = GameCanvas.keyPressed;
        if (key == -1 || key == -2 || key == -3 || key == -4 || key == 50 || key == 52 || key == 54 || key == 56) {
            int x = this.posX[0] + (STEP_X[this.heading] << 1);
            int y = this.posY[0] + (STEP_Y[this.heading] << 1);
            if (this.game.camera.isSea(x, y)) {
                this.placeAt(x, y, 0);
            }
        }
        for (int ship = 1; ship < this.shipCount; ship++) {
            if (this.shipActive[ship] == 0) {
                continue;
            }
            int dx = (this.nodeX(this.nodeIds[ship], this.steps[ship]) << 4) - this.posX[ship];
            int dy = (this.nodeY(this.nodeIds[ship], this.steps[ship]) << 4) - this.posY[ship];
            if (dx == 0 && dy == 0) {
                this.steps[ship] = (this.steps[ship] + 1) % this.routeX[this.nodeIds[ship]].length;
                continue;
            }
            dx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
            dy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
            this.placeAt(this.posX[ship] + dx, this.posY[ship] + dy, ship);
            for (int course = 0; course < 8; course++) {
                if (STEP_X[course] == dx && STEP_Y[course] == dy) {
                    this.courses[ship] = course;
                }
            }
        }
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        TradePanel panel = this.game.cityView;
        for (int city = 0; city < panel.cityCount; city++) {
            if (TradePanel.intersects((panel.getX(city) << 4) - 20, (panel.getY(city) << 4) - 20, 40, 40, this.posX[0] - 20, this.posY[0] - 20, 40, 40)) {
                this.destination = city;
                this.delay = 50;
                this.game.dialogState = 0;
                this.game.showDialog(new StringBuffer().append(this.game.cityNames.getLine(city)).append("\u5230\u4e86").toString(), "\u8981\u8fdb\u6e2f\u5417\uff1f");
                this.game.dialogPhase = 2;
                return;
            }
        }
        int item = panel.findMonsterAt();
        if (item >= 0 && discovered[item] == 0) {
            this.discovery = item;
            this.delay = 50;
            this.game.dialogState = 9;
            this.game.showDialog("\u53d1\u73b0\u53ef\u7591\u4e4b\u7269", "\u8981\u8c03\u67e5\u5417\uff1f");
            this.game.dialogPhase = 2;
        }
    }

    /**
     * Where a ship is on the screen, axis 0 x and 1 y: its pixel position plus the camera's
     * scroll offset, less the top-left tile's pixel position.
     */
    final int getPosition(int ship, int axis) {
        if (axis == 0) {
            return this.posX[ship] + this.game.camera.offsetX - (this.game.camera.tileX << 4);
        }
        return this.posY[ship] + this.game.camera.offsetY - (this.game.camera.tileY << 4);
    }

    final void drawPlayer(Graphics g) {
        this.drawShips(g);
    }

    /**
     * The active ships of the camera's area, then ship 0 over them. Each ship type has five
     * images in sprites from 3 + type * 5, for the courses up to down on the right-hand side;
     * the courses to the left use them mirrored.
     */
    final void drawShips(Graphics g) {
        for (int ship = this.shipCount - 1; ship >= 0; ship--) {
            if (ship != 0 && (this.shipActive[ship] == 0 || this.shipArea[ship] != this.game.camera.areaId)) {
                continue;
            }
            int course = ship == 0 ? this.heading : this.courses[ship];
            int image = 3 + this.shipType[ship] * 5 + (course > 4 ? 8 - course : course);
            if (course > 4) {
                GameCanvas.drawMirrored(this.sprites.getCachedImage(image), this.getPosition(ship, 0), this.getPosition(ship, 1), 3);
            } else {
                g.drawImage(this.sprites.getCachedImage(image), this.getPosition(ship, 0), this.getPosition(ship, 1), 3);
            }
        }
    }

    /**
     * The fleet fights ship (kind 1, a fight, is the only kind asked for). The fleet fires first
     * and the other ship answers each volley that leaves it afloat, each volley taking the
     * firer's firepower off the other's hull. If the fleet outlasts it, the ship is beaten (no
     * longer active); otherwise the fleet breaks off with 1 hull left and a quarter of its crew
     * lost, after the volleys it could fire. The outcome shows in a message box, back at sea.
     */
    final void engage(int ship, int kind) {
        int volleys = (this.hull[ship] + this.firepower[0] - 1) / this.firepower[0];
        int damage = (volleys - 1) * this.firepower[ship];
        this.game.setMode(16);
        if (damage < this.hull[0]) {
            this.hull[0] -= damage;
            this.hull[ship] = 0;
            this.shipActive[ship] = 0;
            this.game.dialogState = 12;
            this.game.showDialog("\u51fb\u6c89\u4e86\u5bf9\u65b9\u7684\u8239\uff01", new StringBuffer().append("\u8010\u4e45\u5ea6\u51cf\u5c11").append(damage).toString());
        } else {
            this.hull[ship] -= ((this.hull[0] - 1) / this.firepower[ship] + 1) * this.firepower[0];
            this.hull[0] = 1;
            int lost = this.crew[0] / 4;
            this.crew[0] -= lost;
            this.game.dialogState = 8;
            this.game.showDialog("\u654c\u4e0d\u8fc7\u5bf9\u65b9\uff0c\u64a4\u9000\u4e86\uff01", new StringBuffer().append("\u635f\u5931\u6c34\u624b").append(lost).append("\u4eba").toString());
        }
        this.game.dialogPhase = 2;
    }
}
