package unnamed;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtils {

    private RandomUtils() {
    }

    // a random int from base to base + count - 1
    public static int randomInt(int base, int count) {
        // count must be positive, or nextInt throws IllegalArgumentException. randomInt(10, 5)
        // gives 10 to 14.
        return base + ThreadLocalRandom.current().nextInt(count);
    }
}
