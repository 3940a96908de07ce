/*
 * Supplies a Random by casting whatever its DecoderFactory, built with argument 0, returns from
 * get().
 */
package unnamed;

import java.util.Random;

public final class RandomHolder extends RandomIntSource {
    public final DecoderFactory randomHolder = new DecoderFactory(0);

    @Override // unnamed.RandomIntSource
    public final Random getRandom() {
        return (Random) this.randomHolder.get();
    }
}
