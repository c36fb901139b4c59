package factory.test;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A lock-free 64-bit state word: the top 4 bits are state flags and the
 * lower 60 bits are a counter that increases on every update.
 */
public class FactoryState {

    public static final long CONVEYOR_ACTIVE   = 0x8000_0000_0000_0000L;
    public static final long PRESS_ACTIVE      = 0x4000_0000_0000_0000L;
    public static final long PAINT_ACTIVE      = 0x2000_0000_0000_0000L;
    public static final long TEST_TERMINATED   = 0x1000_0000_0000_0000L;


    /**
     * The lower 60 bits hold the counter; the top 4 bits are the state flags.
     */
    private static final long COUNTER_MASK = 0x0FFF_FFFF_FFFF_FFFFL;


    /**
     * Selects the top 4 bits, 0xF000_0000_0000_0000.
     */
    private static final long STATE_MASK = 0xFFFF_FFFF_FFFF_FFFFL & ~COUNTER_MASK;


    /**
     * The state starts with the conveyor flag set and the counter at 1.
     */
    private final AtomicLong state = new AtomicLong(0x8000_0000_0000_0001L);


    public long setBit(long s) {
        // Returns the value from before the update. The carry out of the 60-bit counter is masked
        // off, so the counter wraps to 0 without touching the flags.
        return state.getAndUpdate(v -> (v & STATE_MASK) | (COUNTER_MASK & (v + 1L)) | s);
    }

    public long clearBit(long s) {
        // The flags in s are removed after the increment. Any bits of s below the flags would
        // clear counter bits as well.
        return state.getAndUpdate(v -> ((v & STATE_MASK) | (COUNTER_MASK & (v + 1L))) & ~s);
    }

    public long advanceIndex() {
        return state.getAndUpdate(v -> (v & STATE_MASK) | (COUNTER_MASK & (v + 1L)));
    }

    public long get() {return state.get();}

    public boolean isSet(long s) {return (state.get() & s) != 0L;}

    public boolean isClear(long s) {return (state.get() & s) == 0L;}

    public static boolean isSet(long x, long s) {return (x & s) != 0L;}

    public static boolean isClear(long x, long s) {return (x & s) == 0L;}

    public static long count(long x) {return x & COUNTER_MASK;}

}
