/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.util;

/** Values of a fixed bit width, packed into longs without straddling a long boundary. */
public class SimpleBitStorage implements BitStorage {
    private final long[] f_184712_;
    private final int f_184713_;
    private final int f_184715_;
    private final int f_184716_;

    public SimpleBitStorage(int bits, int size, int[] values) {
        this.f_184713_ = bits;
        this.f_184715_ = size;
        this.f_184716_ = 64 / bits;
        this.f_184712_ = new long[(size + f_184716_ - 1) / f_184716_];
        long mask = (1L << bits) - 1L;
        for (int i = 0; i < size; i++) {
            f_184712_[i / f_184716_] |= (values[i] & mask) << (i % f_184716_) * bits;
        }
    }

    @Override
    public int m_13514_(int index) {
        return (int) (f_184712_[index / f_184716_] >>> (index % f_184716_) * f_184713_ & (1L << f_184713_) - 1L);
    }

    @Override
    public void m_197970_(int[] out) {
        for (int i = 0; i < f_184715_; i++) out[i] = m_13514_(i);
    }

    /** getRaw */
    public long[] m_13513_() {
        return f_184712_;
    }
}
