/*
 * Holds the per-city data behind the trade screens and draws them for its owning GameScreen:
 * record tables, prices, monsters and part-based sprite layouts. loadMonsters fills static arrays
 * shared by all instances, while loadCatalog and loadLayout fill this instance; cityTable, stats,
 * levels, slotTable and the animation arrays are public fields read here. Draw methods run once
 * per frame, read keys from GameCanvas, change the owner's gold, deposit and mode, and fetch
 * images through the owner's imageBank cache. Most lookups go through selectedIndex, but
 * getSceneId and getSlotCode use slotIndex.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * cityTable holds 31-byte records, stats holds 3 ints per record, and slotTable holds 8 bytes per
 * record. selectedIndex picks the record most methods read.
 */
public final class TradePanel {
    GameScreen owner;
    int slotIndex = 0;
    int selectedIndex = 0;
    public int animationCount;
    public int frameTotal;
    /**
     * Per tile, frameOffsets gives the start in frameData and frameCounts the number of frames;
     * each frameData byte is a layout group index for drawSlot.
     */
    public byte[] frameOffsets;
    public byte[] frameCounts;
    public byte[] frameData;
    public byte[] extraData;
    public byte[] cityTable;
    /**
     * A percent factor per record used in priceOf and serviceCost; resetStats sets each one to
     * 100.
     */
    public short[] levels;
    public int cityCount;
    public int[] stats;
    public int cardCount;
    public byte[] slotTable;
    /**
     * Static, so the monsters loaded once are seen by every TradePanel.
     */
    private static int monsterCount;
    private static byte[] monsterAlive;
    private static byte[] monsterKind;
    private static byte[] monsterX;
    private static byte[] monsterY;
    private static byte[] monsterType;
    private static short[] monsterId;
    private int goodsCount;
    private short[] priceTable;
    public short[] iconIndex;
    private int saleRows;
    private byte[] saleGoods;
    private int tableCount;
    private byte[] keysA;
    private byte[] keysB;
    private int groupCount;
    private byte[] groupA;
    private byte[] groupB;
    private byte[] groupC;
    private byte[] groupD;
    private byte[] groupSizes;
    private short[] groupStarts;
    private int partCount;
    private byte[] partImages;
    private byte[] partX;
    private byte[] partY;
    private byte[] partTransforms;
    private int animFrame = 0;
    /**
     * Row highlighted in drawItemList.
     */
    int cursor = 0;
    TextLines texts;
    /**
     * Counts units of 10000 gold in the investment and bank dialogs.
     */
    int amount = 0;
    /**
     * Frames left in an arrow nudge; odd values shift that arrow 2 px outward.
     */
    int arrowLeftTimer = 0;
    int arrowRightTimer = 0;
    int unusedV = 0;
    /**
     * Position among the eight slots that drawSlots raises by 10 px.
     */
    int selectedSlot = 0;
    int lastSlot = 0;
    int actionIndex = 0;
    int upgradeKind = 0;
    public int unusedX = 0;

    public TradePanel(GameScreen ownerScreen) {
        this.owner = ownerScreen;
    }

    /**
     * Seeds columns 0 and 1 from record bytes 4 and 5 times 128 (a byte of 10 gives 1280), clears
     * column 2 and sets each level to 100; stats and levels must already be sized for cityCount.
     */
    public final void resetStats() {
        for (int row = 0; row < this.cityCount; ++row) {
            this.stats[row * 3] = this.cityTable[row * 31 + 4] << 7;
            this.stats[row * 3 + 1] = this.cityTable[row * 31 + 5] << 7;
            this.stats[row * 3 + 2] = 0;
            this.levels[row] = 100;
        }
    }

    public final int getStat(int row, int col) {
        // An out-of-range row or column reads as 0 instead of throwing.
        if (row < 0 || row >= this.cityCount) {
            return 0;
        }
        if (col < 0 || col > 2) {
            return 0;
        }
        return this.stats[row * 3 + col];
    }

    public static void loadMonsters(DataInputStream stream) throws IOException {
        // Each record is kind, type, a short id, then x and y tile bytes, in that stream order;
        // every monster starts alive.
        monsterCount = stream.readShort();
        monsterAlive = new byte[monsterCount];
        monsterKind = new byte[monsterCount];
        monsterX = new byte[monsterCount];
        monsterY = new byte[monsterCount];
        monsterType = new byte[monsterCount];
        monsterId = new short[monsterCount];
        for (int i = 0; i < monsterCount; ++i) {
            monsterAlive[i] = 1;
            monsterKind[i] = stream.readByte();
            monsterType[i] = stream.readByte();
            monsterId[i] = stream.readShort();
            monsterX[i] = stream.readByte();
            monsterY[i] = stream.readByte();
        }
    }

    /**
     * Each row is one icon byte followed by six shorts. After the rows come saleRows × 4 bytes of
     * goods on sale.
     */
    public final void loadCatalog(DataInputStream stream) throws IOException {
        this.goodsCount = stream.readShort();
        this.saleRows = stream.readShort();
        this.priceTable = new short[this.goodsCount * 6];
        this.iconIndex = new short[this.goodsCount];
        for (int row = 0; row < this.goodsCount; ++row) {
            // The icon byte is signed and widened to short; drawItemList adds it to 181 to pick
            // the image.
            this.iconIndex[row] = stream.readByte();
            for (int col = 0; col < 6; ++col) {
                this.priceTable[row * 6 + col] = stream.readShort();
            }
        }
        // Four bytes per row, matching the four goods read by saleGoodsAt.
        this.saleGoods = new byte[this.saleRows << 2];
        stream.readFully(this.saleGoods);
    }

    public final int saleGoodsAt(int index) {
        // Each record has four goods on sale, so index is 0 to 3.
        return this.saleGoods[this.selectedIndex * 4 + index];
    }

    /**
     * Groups point into the parts: groupStarts gives a group's first part and groupSizes its part
     * count.
     */
    public final void loadLayout(DataInputStream stream) throws IOException {
        // Arrays are stored column by column: every keysA byte, then every keysB byte, and the
        // groups and parts follow the same layout.
        this.tableCount = stream.readUnsignedByte();
        this.keysA = new byte[this.tableCount];
        this.keysB = new byte[this.tableCount];
        stream.readFully(this.keysA);
        stream.readFully(this.keysB);
        this.groupCount = stream.readUnsignedByte();
        this.groupA = new byte[this.groupCount];
        this.groupB = new byte[this.groupCount];
        this.groupC = new byte[this.groupCount];
        this.groupD = new byte[this.groupCount];
        this.groupSizes = new byte[this.groupCount];
        stream.readFully(this.groupA);
        stream.readFully(this.groupB);
        stream.readFully(this.groupC);
        stream.readFully(this.groupD);
        stream.readFully(this.groupSizes);
        this.groupStarts = new short[this.groupCount];
        for (int i = 0; i < this.groupCount; ++i) {
            this.groupStarts[i] = stream.readShort();
        }
        this.partCount = stream.readUnsignedShort();
        this.partImages = new byte[this.partCount];
        this.partX = new byte[this.partCount];
        this.partY = new byte[this.partCount];
        this.partTransforms = new byte[this.partCount];
        stream.readFully(this.partImages);
        stream.readFully(this.partX);
        stream.readFully(this.partY);
        stream.readFully(this.partTransforms);
    }

    /**
     * partImages holds 1-based image numbers, where 0 means the part is skipped. partX and partY
     * are offsets, and partTransforms is the transform.
     */
    final void drawSlot(int arrayIndex, int x, int y) {
        int entry = this.groupStarts[arrayIndex];
        // Walks groupSizes[arrayIndex] consecutive parts from the group's start.
        for (int part = 0; part < this.groupSizes[arrayIndex]; ++part) {
            // The mask reads the byte unsigned, so image numbers go up to 255.
            int image = this.partImages[entry] & 255;
            if (image != 0) {
                GameCanvas.drawTransformed(this.owner.imageBank.getCachedImage(image - 1), x + this.partX[entry], y + this.partY[entry], this.partTransforms[entry]);
            }
            ++entry;
        }
    }

    public final void animate(int tileIndex, int slot) {
        // One counter serves every tile and advances before drawing, so a tile of 3 frames draws
        // 1, 2, 0, 1 and so on; a new tile keeps the count unless it is past that tile's frames.
        ++this.animFrame;
        if (this.animFrame >= this.frameCounts[tileIndex]) {
            this.animFrame = 0;
        }
        // The frame's byte is a group index, drawn at 45, 115.
        this.drawSlot(this.frameData[this.frameOffsets[tileIndex] + this.animFrame], 45, 115);
    }

    /**
     * For sale, the rows are the selected record's goods on sale. Otherwise the rows are the
     * player's items named by the chars of itemIds. Rows are 30 px apart from y 117.
     */
    public final void drawItemList(Graphics g, boolean forSale) {
        int i = 0;
        g.setColor(7158827);
        g.drawString("\u7269\u54c1", 55, 78, 20);
        g.drawString("\u4ef7\u683c", 137, 78, 20);
        int y = 117;
        if (forSale) {
            for (i = 0; i < this.owner.goodsOnSale(this.selectedIndex); ++i) {
                int item = this.saleGoodsAt(i);
                int price = this.priceOf(item, true);
                // The highlight band is drawn first so the row's icon and text sit on top of it.
                if (i == this.cursor) {
                    g.setColor(12951155);
                    g.fillRect(9, y, 222, 30);
                }
                g.setColor(9268024);
                // Item icons start at cache entry 181, offset by the item's iconIndex.
                g.drawImage(this.owner.imageBank.getCachedImage(181 + this.iconIndex[item]), 15, y, 20);
                GameScreen.drawShadowText(g, this.texts.getLine(item), 55, y, 16777215, 3232874, 20);
                // Buying shows the full price.
                GameScreen.drawShadowText(g, new StringBuffer().append(price).append("").toString(), 137, y, 16777215, 3232874, 20);
                y += 30;
            }
        } else {
            // Each char of itemIds is a slot number into the player's slotItems and slotCounts.
            for (i = 0; i < this.owner.itemIds.length(); ++i) {
                if (i == this.cursor) {
                    g.setColor(12951155);
                    g.fillRect(9, y, 222, 30);
                }
                g.setColor(9268024);
                int item = this.owner.player.slotItems[this.owner.itemIds.charAt(i)];
                int count = this.owner.player.slotCounts[this.owner.itemIds.charAt(i)];
                // Empty slots draw nothing and don't advance y, so later rows close up.
                if (count == 0) continue;
                // Selling uses the reduced price from priceOf.
                int price = this.priceOf(item, false);
                g.drawImage(this.owner.imageBank.getCachedImage(181 + this.iconIndex[item]), 15, y, 20);
                GameScreen.drawShadowText(g, this.texts.getLine(item), 55, y, 16777215, 3232874, 20);
                GameScreen.drawShadowText(g, new StringBuffer().append(price).append("").toString(), 137, y, 16777215, 3232874, 20);
                y += 30;
            }
        }
        FrontEnd.drawLeftSoftkey("\u4ea4\u6613", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    public final void drawInvestment(Graphics g) {
        // Input is ignored for the first two frames after entry; leaving resets frameCounter to 0,
        // so the next dialog waits again.
        ++this.owner.frameCounter;
        if (this.owner.frameCounter > 2) {
            // keyCode is this frame's key; for the four adjust keys the held key takes over. 52,
            // 53 and 54 are the MIDP codes of the digit keys 4, 5 and 6.
            int key = GameCanvas.keyCode;
            // held arrow keys repeat
            switch (GameCanvas.keyPressed) {
                case -4: 
                case -3: 
                case 52: 
                case 54: {
                    key = GameCanvas.keyPressed;
                }
            }
            switch (key) {
                case -7: {
                    // -7 goes back to previousMode without spending.
                    this.owner.setMode(this.owner.previousMode);
                    this.owner.frameCounter = 0;
                    return;
                }
                case -6: 
                case -5: 
                case 53: {
                    // Confirming with 0 does nothing and leaves the dialog open.
                    if (this.amount == 0) {
                        return;
                    }
                    // Pays amount × 10000 gold into column 2 of the selected record's stats, then
                    // returns to previousMode; amount 3 moves 30000.
                    if (this.owner.player.gold >= this.amount * 10000) {
                        this.owner.player.gold -= this.amount * 10000;
                        this.stats[this.selectedIndex * 3 + 2] += this.amount * 10000;
                        GameCanvas.playSound(this.owner.game.clickSound);
                        if (this.amount == 0) break;
                        this.owner.setMode(this.owner.previousMode);
                        this.owner.frameCounter = 0;
                        return;
                    }
                    // Not enough gold shows a dialog and keeps the panel open.
                    this.owner.dialogState = 12;
                    this.owner.showDialog("\u60a8\u7684\u94b1\u4e0d\u591f", "");
                    break;
                }
                case -4: 
                case 54: {
                    // Raising is capped at what gold covers: with 35000 gold the amount stops at
                    // 3.
                    ++this.amount;
                    if (this.amount * 10000 > this.owner.player.gold) {
                        --this.amount;
                        break;
                    }
                    this.arrowRightTimer = 4;
                    break;
                }
                case -3: 
                case 52: {
                    // Lowering stops at 0, and only a real change starts the left arrow nudge.
                    --this.amount;
                    if (this.amount < 0) {
                        this.amount = 0;
                        break;
                    }
                    this.arrowLeftTimer = 4;
                    break;
                }
            }
        }
        this.owner.drawFrame(g, 0, 172, 240, 148);
        g.setColor(0);
        g.drawString("\u8f93\u5165\u6295\u8d44\u989d(\u4e07)", 120, 186, 17);
        int dx = 0;
        // A timer of 4 gives offsets 0, 2, 0, 2 over four frames, nudging the left arrow left.
        if (this.arrowLeftTimer > 0) {
            if ((this.arrowLeftTimer & 1) == 1) {
                dx = 2;
            }
            --this.arrowLeftTimer;
        }
        g.drawImage(this.owner.imageBank.getCachedImage(121), 16 - dx, 210, 20);
        dx = 0;
        if (this.arrowRightTimer > 0) {
            if ((this.arrowRightTimer & 1) == 1) {
                dx = 2;
            }
            --this.arrowRightTimer;
        }
        // The same image 121 goes through drawMirrored for the right arrow, which moves right by
        // the nudge.
        GameCanvas.drawMirrored(this.owner.imageBank.getCachedImage(121), 224 + dx, 210, 24);
        // Shows the raw sum, then the formatted cost and the current gold.
        g.drawString(new StringBuffer().append(this.amount * 10000).append("").toString(), 120, 210, 17);
        g.drawString(new StringBuffer().append("\u82b1\u8d39 ").append(GameScreen.formatMoney(this.amount * 10000)).toString(), 15, 234, 20);
        g.drawString(new StringBuffer().append("\u8d44\u4ea7 ").append(GameScreen.formatMoney(this.owner.player.gold)).toString(), 125, 234, 20);
        FrontEnd.drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    /**
     * Same input and arrow handling as drawInvestment, but mode 87 moves gold into deposit and any
     * other mode moves deposit back into gold.
     */
    public final void drawBanking(Graphics g) {
        ++this.owner.frameCounter;
        if (this.owner.frameCounter > 2) {
            int key = GameCanvas.keyCode;
            // held arrow keys repeat
            switch (GameCanvas.keyPressed) {
                case -4: 
                case -3: 
                case 52: 
                case 54: {
                    key = GameCanvas.keyPressed;
                }
            }
            switch (key) {
                case -7: {
                    this.owner.setMode(this.owner.previousMode);
                    this.owner.frameCounter = 0;
                    return;
                }
                case -6: 
                case -5: 
                case 53: {
                    if (this.amount == 0) {
                        return;
                    }
                    GameCanvas.playSound(this.owner.game.clickSound);
                    // In mode 87, 2 units move 20000 from gold to deposit; otherwise the same sum
                    // moves the other way.
                    if (this.owner.mode == 87) {
                        this.owner.player.gold -= this.amount * 10000;
                        this.owner.player.deposit += this.amount * 10000;
                    } else {
                        this.owner.player.gold += this.amount * 10000;
                        this.owner.player.deposit -= this.amount * 10000;
                    }
                    if (this.amount == 0) break;
                    this.owner.setMode(this.owner.previousMode);
                    this.owner.frameCounter = 0;
                    return;
                }
                case -4: 
                case 54: {
                    ++this.amount;
                    // The cap is gold when depositing and the deposit when withdrawing.
                    if (this.owner.mode == 87) {
                        if (this.amount * 10000 > this.owner.player.gold) {
                            --this.amount;
                            break;
                        }
                        this.arrowRightTimer = 4;
                        break;
                    }
                    if (this.amount * 10000 > this.owner.player.deposit) {
                        --this.amount;
                        break;
                    }
                    this.arrowRightTimer = 4;
                    break;
                }
                case -3: 
                case 52: {
                    --this.amount;
                    if (this.amount < 0) {
                        this.amount = 0;
                        break;
                    }
                    this.arrowLeftTimer = 4;
                    break;
                }
            }
        }
        this.owner.drawFrame(g, 0, 172, 240, 148);
        g.setColor(0);
        if (this.owner.mode == 87) {
            g.drawString("\u8f93\u5165\u5b58\u6b3e\u989d(\u4e07)", 120, 186, 17);
        } else {
            g.drawString("\u8f93\u5165\u53d6\u6b3e\u989d(\u4e07)", 120, 186, 17);
        }
        int dx = 0;
        if (this.arrowLeftTimer > 0) {
            if ((this.arrowLeftTimer & 1) == 1) {
                dx = 2;
            }
            --this.arrowLeftTimer;
        }
        g.drawImage(this.owner.imageBank.getCachedImage(121), 16 - dx, 210, 20);
        dx = 0;
        if (this.arrowRightTimer > 0) {
            if ((this.arrowRightTimer & 1) == 1) {
                dx = 2;
            }
            --this.arrowRightTimer;
        }
        GameCanvas.drawMirrored(this.owner.imageBank.getCachedImage(121), 224 + dx, 210, 24);
        g.drawString(new StringBuffer().append(this.amount * 10000).append("").toString(), 120, 210, 17);
        // Previews deposit and gold as they will be after confirming: with gold 50000, deposit 0
        // and amount 2 in mode 87 they read 20000 and 30000.
        if (this.owner.mode == 87) {
            g.drawString(new StringBuffer().append("\u5b58\u6b3e ").append(GameScreen.formatMoney(this.owner.player.deposit + this.amount * 10000)).toString(), 15, 234, 20);
            g.drawString(new StringBuffer().append("\u73b0\u91d1 ").append(GameScreen.formatMoney(this.owner.player.gold - this.amount * 10000)).toString(), 125, 234, 20);
        } else {
            g.drawString(new StringBuffer().append("\u73b0\u91d1 ").append(GameScreen.formatMoney(this.owner.player.gold + this.amount * 10000)).toString(), 15, 234, 20);
            g.drawString(new StringBuffer().append("\u5b58\u6b3e ").append(GameScreen.formatMoney(this.owner.player.deposit - this.amount * 10000)).toString(), 125, 234, 20);
        }
        FrontEnd.drawLeftSoftkey("\u786e\u5b9a", 16503595, 3887717);
        FrontEnd.drawRightSoftkey("\u8fd4\u56de", 16503595, 3887717);
    }

    public final int priceOf(int itemIndex, boolean fullPrice) {
        // Everything is read from the selected record, so selectedIndex must be set before
        // pricing.
        int record = this.selectedIndex;
        // Record byte 0 selects which of the six priceTable columns is the base price.
        int column = this.cityTable[record * 31];
        int price = this.priceTable[itemIndex * 6 + column];
        // When selling, an item that is one of the record's four goods on sale is halved.
        if (!fullPrice) {
            for (int i = 0; i < 4; ++i) {
                int goods = this.saleGoodsAt(i);
                if (goods != itemIndex) continue;
                price /= 2;
                break;
            }
        }
        // Scales by level plus stats column 0 divided by 256, as a percent, then caps at 9999.
        // Base 200, level 100 and stat 1280 give 200 × 105 / 100 = 210; selling an on-sale item
        // starts from 100 and gives 105.
        if ((price = price * (this.levels[this.selectedIndex] + this.getStat(this.selectedIndex, 0) / 256) / 100) > 9999) {
            price = 9999;
        }
        return price;
    }

    public final int serviceCost(int serviceId) {
        int basePrice = 0;
        // Ids outside 0 to 4 keep a base of 0 and cost 0.
        switch (serviceId) {
            case 0: {
                basePrice = 200;
                break;
            }
            case 1: {
                basePrice = 150;
                break;
            }
            case 2: {
                basePrice = 4000;
                break;
            }
            case 3: {
                basePrice = 300;
                break;
            }
            case 4: {
                basePrice = 10;
            }
        }
        // Same scaling as priceOf, but stats column 0 is divided by 64 and there is no cap: base
        // 200, level 100 and stat 1280 give 200 × 120 / 100 = 240.
        int price = basePrice * (this.levels[this.selectedIndex] + this.getStat(this.selectedIndex, 0) / 64) / 100;
        return price;
    }

    public final void drawSlots(Graphics g) {
        int x = 0;
        int dy = 0;
        ++this.owner.animFrames;
        for (int i = 0; i < 8; ++i) {
            // Mode 16 shows the selected record's card ids; other modes show the slotTable row of
            // slotIndex.
            int code = this.owner.mode == 16 ? this.cardIdAt(i) : this.getSlotCode(i);
            // Code 0 is an empty slot and takes no space, so later slots close up.
            if (code == 0) continue;
            // selectedSlot counts all eight positions, empty ones included.
            if (i == this.selectedSlot) {
                dy = 10;
            } else {
                dy = 0;
            }
            // Each slot draws cache entry 54 as a frame by its top left and icon 55+code-1 centred
            // (anchor 3) at x+48, 266; slots are 22 px apart.
            this.owner.imageBank.getCachedImage(54);
            // currentImage is the image getCachedImage has just set.
            g.drawImage(this.owner.imageBank.currentImage, x + 35, 235 - dy, 20);
            this.owner.imageBank.getCachedImage(55 + code - 1);
            g.drawImage(this.owner.imageBank.currentImage, x + 48, 266 - dy, 3);
            x += 22;
        }
        // Mode 37 adds a slot with image 222 after the shown ones when both owner flags are below
        // 1, raised when selectedSlot is 3; mode 32 does the same below with image 223.
        if (this.owner.mode == 37 && this.owner.game.item7Owned < 1 && this.owner.game.item9Owned < 1) {
            if (this.selectedSlot == 3) {
                dy = 10;
            } else {
                dy = 0;
            }
            this.owner.imageBank.getCachedImage(54);
            g.drawImage(this.owner.imageBank.currentImage, x + 35, 235 - dy, 20);
            this.owner.imageBank.getCachedImage(222);
            g.drawImage(this.owner.imageBank.currentImage, x + 48, 266 - dy, 3);
        }
        if (this.owner.mode == 32 && this.owner.game.item8Owned < 1 && this.owner.game.item10Owned < 1) {
            if (this.selectedSlot == 3) {
                dy = 10;
            } else {
                dy = 0;
            }
            this.owner.imageBank.getCachedImage(54);
            g.drawImage(this.owner.imageBank.currentImage, x + 35, 235 - dy, 20);
            this.owner.imageBank.getCachedImage(223);
            g.drawImage(this.owner.imageBank.currentImage, x + 48, 266 - dy, 3);
        }
    }

    public final int sceneOf(int index) {
        // Record bytes: 0 price column, 1 scene id, 2 and 3 x and y, 4 and 5 stat seeds, 7 on card
        // ids, 15 on scenes, 23 on portraits; index is added to the base.
        int offset = this.selectedIndex * 31;
        return this.cityTable[15 + offset + index];
    }

    public final int getSceneId() {
        // Uses slotIndex, not selectedIndex, like getSlotCode.
        int offset = this.slotIndex * 31;
        return this.cityTable[1 + offset];
    }

    public final int portraitOf(int index) {
        int offset = this.selectedIndex * 31;
        return this.cityTable[23 + offset + index];
    }

    public final int getX(int recordIndex) {
        return this.cityTable[recordIndex * 31 + 2];
    }

    public final int getY(int recordIndex) {
        return this.cityTable[recordIndex * 31 + 3];
    }

    public final int getSlotCode(int slotId) {
        // slotTable rows are 8 bytes, so slotIndex 2 and slot 5 read byte 21.
        int offset = this.slotIndex << 3;
        return this.slotTable[offset + slotId];
    }

    public final int cardIdAt(int index) {
        int offset = this.selectedIndex * 31;
        return this.cityTable[7 + offset + index];
    }

    public final int findMonsterAt() {
        // Finds the first alive monster of type 4 on the camera's map whose 40 px box touches the
        // player's. The boxes are centred on the monster tile's pixel origin (tile × 16) and on
        // the player's first position. Returns its id, or -1 when none matches.
        for (int i = 0; i < monsterCount; ++i) {
            if (monsterAlive[i] != 1 || monsterKind[i] != this.owner.camera.mapId || monsterType[i] != 4 || !intersects(monsterX[i] * 16 - 20, monsterY[i] * 16 - 20, 40, 40, this.owner.player.posX[0] - 20, this.owner.player.posY[0] - 20, 40, 40)) continue;
            return monsterId[i];
        }
        return -1;
    }

    public final void drawMonsters(Graphics g) {
        for (int i = 0; i < monsterCount; ++i) {
            if (monsterAlive[i] != 1 || monsterKind[i] != this.owner.camera.mapId || monsterType[i] != 4) continue;
            // Screen position is tile × 16 plus the camera offset minus the camera tile × 16, with
            // the image centred there.
            g.drawImage(this.owner.imageBank.getCachedImage(166), monsterX[i] * 16 + this.owner.camera.offsetX - (this.owner.camera.tileX << 4), monsterY[i] * 16 + this.owner.camera.offsetY - (this.owner.camera.tileY << 4), 3);
        }
    }

    public static final boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges are inclusive, so touching boxes count: a box at 0 that is 40 wide and one
        // starting at 40 intersect.
        if (by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw) {
            return true;
        }
        return false;
    }
}
