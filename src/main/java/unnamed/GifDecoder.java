/*
 * Holds a read cursor over a GIF byte array and gives the low-level readers for it: single bytes,
 * little-endian 16-bit values, RGB color tables, and length-prefixed sub-blocks. readBlock reads a
 * length byte and then copies the block into blockBuf, skips it, or leaves the cursor just after
 * the length byte, depending on mode. skipBlocks repeats the skip until a zero-length terminator
 * block.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class GifDecoder {
    byte[] data;
    int pos;
    int limit;
    boolean eof;
    int lastChar;
    int[] localColors;
    int[] colorTable;
    int[] globalColors;
    boolean interlaced;
    boolean hasGlobalColors;
    int width;
    int height;
    int flags;
    int frameX;
    int frameY;
    javax.microedition.lcdui.Image image;
    byte[] blockBuf;
    private int blockLen;
    boolean hasTransparency;
    int frameLeft;
    short[] prefix;
    byte[] suffix;
    byte[] pixelStack;
    byte[] pixelBuf;

    GifDecoder() {
        // A length byte is at most 255, so a 256-byte buffer holds any sub-block.
        this.blockBuf = new byte[256];
        this.blockLen = 0;
        this.hasTransparency = false;
    }

    final int readByte() {
        return this.data[this.pos++] & 255;
    }

    /**
     * Mode 0 copies the block and mode 1 skips it. Any other mode only consumes the length byte.
     */
    final int readBlock(int mode) {
        this.blockLen = this.readByte();
        if (mode == 0) {
            System.arraycopy(this.data, this.pos, this.blockBuf, 0, this.blockLen);
            this.pos += this.blockLen;
        } else if (mode == 1) {
            this.skip(this.blockLen);
        }
        return this.blockLen;
    }

    /**
     * Reads entryCount RGB triples. Java evaluates the operands left to right, so the three
     * readByte calls take red, green and blue in stream order.
     */
    final int[] readColorTable(int entryCount) {
        int[] colors = new int[entryCount];
        int idx = 0;
        while (idx < entryCount) {
            // Each RGB triple becomes opaque ARGB.
            colors[idx++] = 0xFF000000 | this.readByte() << 16 | this.readByte() << 8 | this.readByte();
        }
        return colors;
    }

    /**
     * Low byte first: the bytes 0x34, 0x12 give 0x1234.
     */
    final int readShort() {
        return this.readByte() | this.readByte() << 8;
    }

    /**
     * The do-while reads at least one block, so the zero-length terminator is always consumed too.
     */
    final void skipBlocks() {
        do {
            this.readBlock(1);
        } while (this.blockLen > 0);
    }

    final void skip(int bytes) {
        if (this.pos + bytes <= this.limit) {
            this.pos += bytes;
        } else {
            // A truncated sub-block ends at the data limit.
            this.pos = this.limit;
        }
    }
}
