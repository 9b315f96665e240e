import java.io.DataInputStream;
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
    int bonusA;
    int bonusB;
    int bonusC;
    int bonusD;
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

    public Fleet(GameScreen owner) {
        this.game = owner;
    }

    final void loadShips(DataInputStream dis) throws IOException {
    }

    final void loadCrew(DataInputStream dis) throws IOException {
    }

    final void loadCargo(DataInputStream dis) throws IOException {
    }

    final void loadPorts(DataInputStream dis) throws IOException {
    }

    final void loadEvents(DataInputStream dis) throws IOException {
    }

    /**
     * The ships' routes, then the pathFinder's script program.
     */
    final void loadRoutes(DataInputStream dis) throws IOException {
        this.game.readMapData(dis);
        this.game.initPathFinder();
    }

    final void reset() {
    }

    final void placeAt(int x, int y, int ship) {
        this.posX[ship] = x;
        this.posY[ship] = y;
    }

    final int nodeX(int node, int step) {
        return 0;
    }

    final int nodeY(int node, int step) {
        return 0;
    }

    final boolean canAdd(int goods, int count) {
        return false;
    }

    final void removeItem(int goods, int count) {
    }

    final int freeCapacity() {
        return 0;
    }

    final int getCapacity(int goods) {
        return 0;
    }

    final boolean canStore() {
        return false;
    }

    final int levelCap(int type, int kind) {
        return 0;
    }

    final void recalc() {
    }

    final void drawBar(Graphics g, int x, int y, int width, int height, int max, int value, int colour) {
    }

    final void beginDraw() {
    }

    final void drawInventory(Graphics g) {
    }

    final void endDraw() {
    }

    final void saveGame(int slot) {
    }

    final void loadGame(int slot) {
    }

    final void handleKey(int key) {
    }

    final void tick() {
    }

    final int getPosition(int ship, int axis) {
        return 0;
    }

    final void drawPlayer(Graphics g) {
    }

    final void drawShips(Graphics g) {
    }

    final void engage(int ship, int kind) {
    }
}
