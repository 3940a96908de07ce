package unnamed;

import java.util.Random;

/**
 * Supplies random values by delegating to the Random returned from getRandom(), which must not be
 * null.
 */
public abstract class RandomIntSource extends BaseRandom {

    public abstract Random getRandom();

    @Override
    public final int nextBits(int bits) {

        // Upper "bits" bits of a random int; the mask yields 0 when bits is 0
        return (getRandom().nextInt() >>> (32 - bits)) & (-bits >> 31);

    }

    @Override
    public final int nextInt() {
        return getRandom().nextInt();
    }

    /**
     * Passes a seed of 0 to the base class; the randomness comes from getRandom().
     */
    public RandomIntSource() {
        super(0);
    }
}
