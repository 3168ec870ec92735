/*
 * Mersenne Twister random generator, seeded from the current millisecond time or a given seed.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.util.MersenneTwister;

public class MinerRandom extends MersenneTwister
{
	public MinerRandom()
	{
		super(System.currentTimeMillis ());
	}

	public MinerRandom(long seed)
	{
		super(seed);
	}
}
