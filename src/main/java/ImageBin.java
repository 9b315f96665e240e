/*
 * Reads a frame archive resource named "/" plus a key character: a count byte, one int offset per
 * frame, then the frame bytes. The constructor parses the header and, when loaded is positive,
 * reads the first loaded frames into memory, from which getCachedImage builds images through an
 * optional least recently used cache. Later frames are streamed: seekFrame reopens the resource
 * and skips to a frame, then readNextImage or nextFrameStream advance frameIndex in step with the
 * stream. One stream is open at a time, and close drops it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageBin {
    private char resourceKey;
    private int frameCount = 0;
    private int loadedCount = 0;
    private byte[] rawData;
    private int[] frameOffsets;
    public Image currentImage;
    private DataInputStream stream;
    private int frameIndex;
    private short cacheSize = 0;
    private Image[] cachedImages;
    private short[] cacheKeys;
    private short[] cacheOrder;

    public ImageBin(char key, int loaded, int cache) throws IOException {
        this.resourceKey = key;
        this.loadedCount = loaded;
        this.cacheSize = (short)cache;
        this.stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceKey).toString()));
        this.readHeader();
    }

    private void readHeader() throws IOException {
        this.frameIndex = 0;
        // The count is one unsigned byte, so there are at most 255 frames; offsets are measured
        // from the start of the frame bytes, which is why rawData can be indexed by them directly.
        this.frameCount = this.stream.readUnsignedByte();
        this.frameOffsets = new int[this.frameCount];
        for (int i = 0; i < this.frameCount; i++) {
            this.frameOffsets[i] = this.stream.readInt();
        }
        if (this.loadedCount <= 0) {
            return;
        }
        // Loads frames 0 to loaded-1 in one read; frameOffsets[loaded] is where frame loaded
        // begins, so loaded must be below the frame count. The stream is left at that frame,
        // matching the frameIndex set below.
        this.rawData = new byte[this.frameOffsets[this.loadedCount]];
        this.stream.readFully(this.rawData);
        if (this.cacheSize > 0) {
            this.cachedImages = new Image[this.cacheSize];
            this.cacheKeys = new short[this.cacheSize];
            this.cacheOrder = new short[this.cacheSize];
            this.clearCache();
        }
        this.frameIndex = this.loadedCount;
    }

    public final DataInputStream seekFrame(int i) throws IOException {
        // A resource stream can't rewind, so the old one is closed and a fresh one is opened and
        // skipped forward.
        this.close();
        this.stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceKey).toString()));
        // Frame data starts after 1 count byte and 4 bytes per offset. With 10 frames and an
        // offset of 300, the skip is 1+40+300 = 341. A skip may move fewer bytes than asked, so it
        // repeats, reading a byte where it moves none.
        for (long left = 1 + (this.frameCount << 2) + this.frameOffsets[i], skipped; left > 0; left -= skipped) {
            if ((skipped = this.stream.skip(left)) <= 0) {
                this.stream.readByte();
                skipped = 1;
            }
        }
        this.frameIndex = i;
        return this.stream;
    }

    public final void close() {
        try {
            this.stream.close();
        }
        catch (Exception exception) {
            // ignored, the stream is dropped anyway
        }
        this.stream = null;
    }

    /**
     * Counts one frame as consumed and hands out the stream; the caller must read exactly
     * frameLength of that frame for later reads to stay aligned.
     */
    public final DataInputStream nextFrameStream() {
        ++this.frameIndex;
        return this.stream;
    }

    public final Image readNextImage() {
        try {
            // Reads the frame at frameIndex from the current stream position, so the stream must
            // sit there, as after seekFrame or after the header with its preloaded frames.
            byte[] bytes = new byte[this.frameOffsets[this.frameIndex + 1] - this.frameOffsets[this.frameIndex]];
            this.stream.readFully(bytes);
            Image image = Image.createImage(bytes, 0, bytes.length);
            ++this.frameIndex;
            return image;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * index + 1 must be below the frame count, so the last offset serves only as an end marker.
     */
    public final int frameLength(int index) {
        return this.frameOffsets[index + 1] - this.frameOffsets[index];
    }

    public final void clearCache() {
        this.currentImage = null;
        // Each slot starts empty with an order equal to its index, so slot 0 is the first evicted.
        // The cache arrays exist only when readHeader saw a positive cacheSize.
        for (short slot = 0; slot < this.cacheSize; ++slot) {
            this.cacheKeys[slot] = -1;
            this.cacheOrder[slot] = slot;
            this.cachedImages[slot] = null;
        }
    }

    // Least recently used cache: the slot with order 0 is replaced on a miss.
    public final Image getCachedImage(int key) {
        this.currentImage = null;
        if (this.cacheSize > 0) {
            short slot = 0;
            // Linear search for a slot already holding key; slot ends at cacheSize on a miss.
            while (slot < this.cacheSize) {
                if (this.cacheKeys[slot] == key) {
                    break;
                }
                ++slot;
            }
            if (slot == this.cacheSize) {
                slot = 0;
                for (short oldest = 0; oldest < this.cacheSize; ++oldest) {
                    if (this.cacheOrder[oldest] != 0) continue;
                    slot = oldest;
                    break;
                }
                // A null result (empty frame or failed decode) is still stored under key, so that
                // key is not rebuilt while it stays cached.
                this.cachedImages[slot] = this.createRawImage(key);
                this.cacheKeys[slot] = (short)key;
            }
            // The chosen slot takes the top rank and every rank above its old one drops by one, so
            // ranks stay a permutation of 0 to cacheSize-1. With size 3 and orders 0,1,2, using
            // slot 0 sets it to 3, then the decrements give 2,0,1.
            short order = this.cacheOrder[slot];
            this.cacheOrder[slot] = this.cacheSize;
            for (short other = 0; other < this.cacheSize; ++other) {
                if (this.cacheOrder[other] <= order) continue;
                --this.cacheOrder[other];
            }
            this.currentImage = this.cachedImages[slot];
        } else {
            this.currentImage = this.createRawImage(key);
        }
        return this.currentImage;
    }

    /**
     * Builds from the in-memory frames, so position must be below loadedCount; a zero-length frame
     * and any exception during creation both yield null.
     */
    private Image createRawImage(int position) {
        Image image = null;
        try {
            int offset = this.frameOffsets[position];
            int length = this.frameOffsets[position + 1] - this.frameOffsets[position];
            if (length == 0) {
                return null;
            }
            image = Image.createImage(this.rawData, offset, length);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Reads one unsigned byte at a fixed offset inside a preloaded frame, giving 0 for frames not
     * in memory; getByteAt19 works the same way.
     */
    public final int getByteAt23(int position) {
        if (position >= this.loadedCount) {
            return 0;
        }
        int offset = this.frameOffsets[position];
        return this.rawData[offset + 23] & 255;
    }

    public final int getByteAt19(int position) {
        if (position >= this.loadedCount) {
            return 0;
        }
        int offset = this.frameOffsets[position];
        return this.rawData[offset + 19] & 255;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
