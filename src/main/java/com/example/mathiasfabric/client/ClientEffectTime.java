package com.example.mathiasfabric.client;

/**
 * Client-only clock: seconds elapsed since this class was loaded.
 */
public final class ClientEffectTime {
    private static final long START_NANOS = System.nanoTime();

    private ClientEffectTime() {
    }

    /**
     * Example: 2_500_000_000 elapsed nanoseconds gives 2.5 seconds.
     */
    public static float seconds() {
        return (System.nanoTime() - START_NANOS) / 1_000_000_000.0F;
    }
}
