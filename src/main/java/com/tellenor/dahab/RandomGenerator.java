package com.tellenor.dahab;

/** مولّد عشوائي خطي متطابق (LCG) صغير وحتمي بثوابت Knuth. */
public final class RandomGenerator {
    public long seed;

    public final int nextInt(int bound) {
        seed = seed * 6364136223846793005L + 1442695040888963407L;
        // Uses the high 31 bits of the new seed. A bound of zero or less is treated as 1, so the
        // result is then always 0.
        return (int) ((seed >>> 33) % Math.max(1, bound));
    }
}
