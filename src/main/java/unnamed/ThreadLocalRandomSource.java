/*
 * RandomIntSource backed by the calling thread's ThreadLocalRandom; randomInt draws from a
 * inclusive to b exclusive.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends RandomIntSource {
  @Override
  public final int randomInt(int a, int b) {
    return ThreadLocalRandom.current().nextInt(a, b);
  }

  @Override
  public final Random getRandom() {
    return ThreadLocalRandom.current();
  }
}
