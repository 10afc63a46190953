package com.lorvinor.wordmate.domain

/**
 * Seeded PRNG (Alea). For a given seed it always produces the same sequence.
 * The unsigned 32-bit truncations (`>>> 0`) are made explicit with
 * Long + mask `0xFFFF_FFFFL`.
 *
 * Algorithm:
 *   mash(data): for each char:
 *     n += charCode
 *     h  = 0.02519603282416938 * n
 *     n  = h >>> 0            // integer part (uint32)
 *     h -= n
 *     h *= n
 *     n  = h >>> 0
 *     h -= n
 *     n += h * 0x100000000    // 2^32
 *   return (n >>> 0) * 2.3283064365386963e-10 // 2^-32
 *
 *   next(): t = 2091639 * s0 + c * 2.3283064365386963e-10
 *     s0 = s1; s1 = s2
 *     c  = t truncated to Long, then to Int
 *     s2 = t - c
 *     return s2
 */
class Alea(seed: String) {
    private var s0: Double
    private var s1: Double
    private var s2: Double
    /**
     * The carry starts at 1, as in the Alea algorithm, before the first next().
     */
    private var c: Double = 1.0

    init {
        val mash = Mash()
        // All three calls share one Mash, whose n carries over, so each call returns a different
        // value.
        s0 = mash(" ")
        s1 = mash(" ")
        s2 = mash(" ")
        // Subtracting the seed hash and then adding 1 if negative keeps each state word in [0, 1).
        s0 -= mash(seed)
        if (s0 < 0) s0 += 1
        s1 -= mash(seed)
        if (s1 < 0) s1 += 1
        s2 -= mash(seed)
        if (s2 < 0) s2 += 1
    }

    /** Next value in [0, 1). */
    fun next(): Double {
        val t = 2_091_639.0 * s0 + c * 2.3283064365386963e-10
        s0 = s1
        s1 = s2
        // s0 < 1, so t < 2091640 and its integer part fits in Int. For example, t = 1045819.7
        // gives c = 1045819 and s2 = 0.7.
        c = t.toLong().toInt().toDouble()
        s2 = t - c
        return s2
    }

    /** The 32-bit hash function internal to Alea. Works in Double with
     *  explicit uint32 coercions. */
    private class Mash {
        private var n = 0xefc8249d.toDouble() // 4022871197

        operator fun invoke(data: String): Double {
            for (i in data.indices) {
                val charCode = data[i].code
                n += charCode.toDouble()
                var h = 0.02519603282416938 * n
                n = uint32(h)
                h -= n
                h *= n
                n = uint32(h)
                h -= n
                n += h * 4_294_967_296.0 // 2^32
            }
            // n is below 2^32, so the result lies in [0, 1).
            return uint32(n) * 2.3283064365386963e-10 // 2^-32
        }

        /** (x >>> 0) equivalent: truncate to integer, reduce modulo 2^32 (unsigned). */
        private fun uint32(x: Double): Double {
            // The mask reduces the value modulo 2^32; for example, 4294967297 becomes 1.
            val l = x.toLong() and 0xffff_ffffL
            return l.toDouble()
        }
    }
}
