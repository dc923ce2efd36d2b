package app.support;

import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	/**
	 * @param max Specifies upper limit (non-inclusive).
	 * @return Randomly generated integer <i>i</i> (<code>0<=i<max</code>).
	 * @see Random#nextInt(int)
	 */
	public static int nextInt(int max) {
		// max must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(max);
	}

	/**
	 * @return Randomly generated boolean value.
	 * @see Random#nextBoolean()
	 */
	public static boolean nextBoolean() {
		return random.nextBoolean();
	}
}
