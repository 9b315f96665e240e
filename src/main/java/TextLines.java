/*
 * Holds a block of text lines read from a stream and wraps strings to a pixel width with
 * GameCanvas.font. The stream gives an unsigned short line count, one length byte per line counted
 * in characters, an int byte count, then that many UTF-8 bytes, which are cut into lines by the
 * running sum of lengths.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextLines {
    public int lineCount;
    private String[] lines;
    private static String punctuation = ".,;\u3002\uff0c\uff1b\uff1f\uff01?!\u3001)]}>\uff09'`\u201d";

    public TextLines(DataInputStream stream) throws IOException {
        this.lineCount = stream.readUnsignedShort();
        short[] offsets = new short[this.lineCount + 1];
        for (int i = 1; i <= this.lineCount; ++i) {
            // Offsets are cumulative char positions in the decoded text: lengths 3 and 5 give 0,
            // 3, 8.
            offsets[i] = (short)(offsets[i - 1] + stream.readUnsignedByte());
        }
        int length = stream.readInt();
        byte[] bytes = new byte[length];
        stream.readFully(bytes, 0, length);
        String text = new String(bytes, 0, length, "UTF-8");
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; ++i) {
            this.lines[i] = text.substring(offsets[i], offsets[i + 1]);
        }
        System.gc();
    }

    public final String getLine(int i) {
        if (i >= 0 && i < this.lineCount) {
            return this.lines[i];
        }
        return "";
    }

    // Returns the line count in element 0 followed by the length of each line.
    public static byte[] wrapText(String string, int maxWidth, int minChars) {
        int length = string.length();
        int count = minChars;
        int start = 0;
        int lineIndex = 0;
        byte[] lengths = new byte[length / minChars + 2];
        while (true) {
            if (length <= start + count) {
                if (length - start != 0) {
                    lengths[++lineIndex] = (byte)(length - start);
                }
                lengths[0] = (byte)lineIndex;
                return lengths;
            }
            if (GameCanvas.font.substringWidth(string, start, count + 1) > maxWidth) {
                // keep trailing punctuation on the same line
                if (start + count < length && punctuation.indexOf(string.charAt(start + count)) >= 0) {
                    ++count;
                }
                lengths[++lineIndex] = (byte)count;
                start += count;
                count = minChars;
                continue;
            }
            ++count;
        }
    }
}
