package com.dorvilix.miner.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sampling and shuffling rest on MinerRandom giving the standard MT19937 stream for a seed.
 */
public class MersenneTwisterTest {

    private static long[] firstOutputs(long seed, int n) {
        MersenneTwister mt = new MersenneTwister(seed);
        long[] out = new long[n];
        for (int i = 0; i < n; i++)
            out[i] = mt.nextInt() & 0xFFFFFFFFL;
        return out;
    }

    /** MT19937 reference output of init_genrand(5489). */
    @Test
    public void seed5489GivesReferenceStream() {
        // Each call seeds a fresh generator, so the index picks the n-th output of the same
        // stream.
        assertEquals(3499211612L, firstOutputs(5489L, 3)[0]);
        assertEquals(581869302L, firstOutputs(5489L, 3)[1]);
        assertEquals(3890346734L, firstOutputs(5489L, 3)[2]);
    }

    /** A seed wider than 32 bits seeds through init_by_array with its low and high halves. */
    @Test
    public void longSeedUsesInitByArrayOfItsHalves() {
        // The low half 0x123 and the high half 0x234 form the key array.
        long[] out = firstOutputs(0x123L | (0x234L << 32), 3);
        assertEquals(1269791734L, out[0]);
        assertEquals(1135888473L, out[1]);
        assertEquals(333719756L, out[2]);
    }
}
