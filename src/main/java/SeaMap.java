import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sea map: tiles, scroll position and drawing. The '1' bin (menuAssets) holds the tile images,
 * frame k for tile code k (0 sea, 1 land), then one frame per map from frame 2: area byte, width
 * and height in tiles, then one tile code a tile, row by row. Only the tile codes and the two
 * tile images are kept; they are read when first needed.
 */
public final class SeaMap {
    GameScreen game;
    int mapId;
    int areaId;
    int mapWidth;
    int mapHeight;
    int tileX;
    int tileY;
    int offsetX;
    int offsetY;
    private byte[] tiles;
    private Image[] tileImages;

    public SeaMap(GameScreen owner) {
        this.game = owner;
    }

    private void load() {
        try {
            ImageBin bin = this.game.menuAssets;
            bin.seekFrame(0);
            this.tileImages = new Image[] {bin.readNextImage(), bin.readNextImage()};
            DataInputStream dis = bin.seekFrame(2 + this.mapId);
            this.areaId = dis.readByte();
            this.mapWidth = dis.readUnsignedByte();
            this.mapHeight = dis.readUnsignedByte();
            this.tiles = new byte[this.mapWidth * this.mapHeight];
            dis.readFully(this.tiles);
            bin.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Whether pixel x, y is open sea at least 8 pixels inside the map's edges.
     */
    final boolean isSea(int x, int y) {
        if (this.tiles == null) {
            this.load();
        }
        return x >= 8 && y >= 8 && x < (this.mapWidth << 4) - 8 && y < (this.mapHeight << 4) - 8
                && this.tiles[(y >> 4) * this.mapWidth + (x >> 4)] == 0;
    }

    final void scrollX(int tiles) {
        this.tileX += tiles;
    }

    final void scrollY(int tiles) {
        this.tileY += tiles;
    }

    /**
     * Sets the view so that pixel x, y of the map is at the screen's centre (120, 160), or as near
     * as the map's edges allow; the offsets stay in -32..0 as updateCamera keeps them.
     */
    final void center(int x, int y) {
        if (this.tiles == null) {
            this.load();
        }
        int left = Math.max(0, Math.min(x - 120, (this.mapWidth << 4) - 240));
        int top = Math.max(0, Math.min(y - 160, (this.mapHeight << 4) - 320));
        this.tileX = Math.min(left >> 4, this.mapWidth - 17);
        this.tileY = Math.min(top >> 4, this.mapHeight - 22);
        this.offsetX = (this.tileX << 4) - left;
        this.offsetY = (this.tileY << 4) - top;
    }

    /**
     * The 17 x 22 tiles in view, from the top-left tile, shifted by the scroll offsets.
     */
    final void draw(Graphics g) {
        if (this.tiles == null) {
            this.load();
        }
        for (int row = 0; row < 22; row++) {
            for (int column = 0; column < 17; column++) {
                int code = this.tiles[(this.tileY + row) * this.mapWidth + this.tileX + column];
                g.drawImage(this.tileImages[code], this.offsetX + (column << 4), this.offsetY + (row << 4), 20);
            }
        }
    }

    /**
     * The map objects, then each port as a red mark with the city's name above it.
     */
    final void drawOverlay(Graphics g) {
        TradePanel panel = this.game.cityView;
        panel.drawMonsters(g);
        for (int city = 0; city < panel.cityCount; city++) {
            int x = (panel.getX(city) << 4) + this.offsetX - (this.tileX << 4);
            int y = (panel.getY(city) << 4) + this.offsetY - (this.tileY << 4);
            g.setColor(16711680);
            g.fillRect(x - 4, y - 4, 8, 8);
            GameScreen.drawShadowText(g, this.game.cityNames.getLine(city), x, y - 6, 16777215, 0, 33);
        }
    }

    final void drawBack(Graphics g) {
        this.draw(g);
    }

    final void drawFront(Graphics g) {
        this.drawOverlay(g);
    }
}
