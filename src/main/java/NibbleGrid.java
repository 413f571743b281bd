/**
 * Reads 4-bit cells packed two per byte in row-major order: an even index y * stride + x is the
 * high nibble, and an odd one the low nibble.
 */
public final class NibbleGrid {
    private byte[] nibbles;
    public int stride;
    public int height;

    public NibbleGrid(byte[] source, int x, int y) {
        this.stride = x;
        this.height = y;
        this.nibbles = source;
    }

    public final int getNibble(int x, int y) {
        int index;
        return ((index = y * this.stride + x) & 1) == 0 ? this.nibbles[index >> 1] >> 4 & 15 : this.nibbles[index >> 1] & 15;
    }
}
