package velmevio;

/** Sine lookup over a 256-step period, scaled to -255..255. */
public final class SineTable {
    private int[] table = new int[] { 0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 255, 255, 255, 255, 254, 254, 253, 252, 251, 249, 248, 246, 244, 243, 241, 238, 236, 234, 231, 228, 225, 222, 219, 216, 212, 209, 205, 201, 197, 193, 189, 185, 181, 176, 171, 167, 162, 157, 152, 147, 142, 136, 131, 126, 120, 115, 109, 103, 97, 92, 86, 80, 74, 68, 62, 56, 49, 43, 37, 31, 25, 18, 12, 6, 0 };

    /** Creates a new SineTable. */
    public SineTable() {}

    /** Sin(index) for a 256-step table. */
    public final int sin(int index) { // index as 256 point wave
        int i = index & 0xFF;
        if (i > 128) {
            return -this.table[i & 0x7F];
        } else {
            return this.table[i];
        }
    }

    /** Cos(index) (sin shifted by 64). */
    public final int cos(int index) { // index as 256 point wave
        return this.sin(-index + 64);
    }
}
