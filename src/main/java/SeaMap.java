import javax.microedition.lcdui.Graphics;

/**
 * The sea map: tiles, scroll position and drawing.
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

    public SeaMap(GameScreen owner) {
        this.game = owner;
    }

    final void scrollX(int tiles) {
        this.tileX += tiles;
    }

    final void scrollY(int tiles) {
        this.tileY += tiles;
    }

    final void center(int x, int y) {
    }

    final void draw(Graphics g) {
    }

    final void drawOverlay(Graphics g) {
    }

    final void drawBack(Graphics g) {
    }

    final void drawFront(Graphics g) {
    }
}
