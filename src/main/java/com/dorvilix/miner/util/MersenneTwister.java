package com.dorvilix.miner.util;

import java.util.Random;

/**
 * A java.util.Random whose bits come from the MT19937 Mersenne Twister generator, so that a seed
 * gives the same sequence on every platform and run. All the inherited next... methods draw
 * through next(int).
 *
 * Seeding: a seed from 0 to 2^32-1 goes through the standard init_genrand, so seed 5489 gives the
 * reference sequence 3499211612, 581869302, ...; a seed outside that range goes through
 * init_by_array with its low and high 32-bit halves, so no bit of a long seed is lost.
 */
public class MersenneTwister extends Random
{
	/**
	 * The names and constants follow the MT19937 reference code, so its published output for a
	 * seed can be checked directly against next(32).
	 */
	private static final int N = 624;
	private static final int M = 397;
	private static final int MATRIX_A = 0x9908b0df;
	private static final int UPPER_MASK = 0x80000000;
	private static final int LOWER_MASK = 0x7fffffff;

	// No initializers: Random's constructor calls setSeed before this class's fields would be
	// initialized, and an initializer would then wipe the seeded state.
	private int[] mt;
	private int mti;

	public MersenneTwister(long seed)
	{
		super(seed);
	}

	public synchronized void setSeed(long seed)
	{
		// Random's own state is reset too, which clears a pending nextGaussian value.
		super.setSeed(seed);
		// The array is created here rather than in a constructor, because the first call comes
		// from Random's constructor. Later reseeds reuse the same array.
		if (mt == null)
			mt = new int[N];

		// A negative long has its high bits set, so it takes the array path, not initGenrand.
		if ((seed >>> 32) == 0)
			initGenrand((int) seed);
		else
			initByArray(new int[] { (int) seed, (int) (seed >>> 32) });
	}

	private void initGenrand(int s)
	{
		mt[0] = s;
		for (mti = 1; mti < N; mti++)
			mt[mti] = 1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti;
	}

	private void initByArray(int[] key)
	{
		initGenrand(19650218);
		int i = 1;
		int j = 0;
		// Runs at least N steps, and more when the key is longer than N, so every key word is
		// mixed in at least once.
		for (int k = Math.max(N, key.length); k > 0; k--)
		{
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
			i++;
			j++;
			if (i >= N)
			{
				mt[0] = mt[N - 1];
				i = 1;
			}
			if (j >= key.length)
				j = 0;
		}
		for (int k = N - 1; k > 0; k--)
		{
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
			i++;
			if (i >= N)
			{
				mt[0] = mt[N - 1];
				i = 1;
			}
		}
		mt[0] = 0x80000000; // MSB is 1, assuring a non-zero initial array
	}

	/**
	 * Returns the top bits of the next tempered 32-bit MT19937 output.
	 */
	protected synchronized int next(int bits)
	{
		int y;

		if (mti >= N)
		{
			// generate N words at one time
			int kk;
			for (kk = 0; kk < N - M; kk++)
			{
				y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
				mt[kk] = mt[kk + M] ^ (y >>> 1) ^ ((y & 1) == 0 ? 0 : MATRIX_A);
			}
			// kk + (M - N) wraps round to words the first loop has already regenerated.
			for (; kk < N - 1; kk++)
			{
				y = (mt[kk] & UPPER_MASK) | (mt[kk + 1] & LOWER_MASK);
				mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ ((y & 1) == 0 ? 0 : MATRIX_A);
			}
			// The last word pairs with mt[0], which the first loop has already replaced.
			y = (mt[N - 1] & UPPER_MASK) | (mt[0] & LOWER_MASK);
			mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ ((y & 1) == 0 ? 0 : MATRIX_A);

			mti = 0;
		}

		y = mt[mti++];

		// tempering
		y ^= (y >>> 11);
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= (y >>> 18);

		// The unsigned shift keeps the top bits; with bits = 32 the shift is 0 and the whole
		// tempered word is returned.
		return y >>> (32 - bits);
	}
}
