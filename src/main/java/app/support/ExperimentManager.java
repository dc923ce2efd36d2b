/*
 * Derives per-install experiment values from a persisted seed. initExperiments loads the seed or
 * creates and saves it, then hashes it with each enabled flag's index. It then releases the latch
 * that getExperimentBits waits on for up to 5 seconds. getBucket reads the values without waiting,
 * so initExperiments must have run before it is called.
 */
package app.support;

import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ExperimentManager {

    private static CountDownLatch initLatch = new CountDownLatch(1);
    private static long expBits;
    private static long[] experimentValues;

    /**
     * Flags disabled by default keep value 0 and land in bucket 0. E.g. value 7 with 4 buckets
     * gives 3. numBuckets must be positive, since 0 makes the modulo throw.
     */
    public static int getBucket(ExperimentFlag flag, int numBuckets) {
        long v = experimentValues[flag.ordinal()];

        // clear the sign bit so the bucket is never negative
        if (v < 0) {
            // XOR with Long.MIN_VALUE flips only the sign bit, so -1 becomes Long.MAX_VALUE.
            v = 0x8000_0000_0000_0000L ^ v;
        }

        return (int)(v % numBuckets);
    }

    /**
     * Blocks until initExperiments counts the latch down; the latch never resets, so later calls
     * return at once, and before initialization the value is 0.
     */
    public static long getExperimentBits() {
        try {
            if (initLatch.await(5, TimeUnit.SECONDS)) {
                return expBits;
            }
        } catch (InterruptedException ignored) {
        }

        DebugLog.warn("Experiments not inited after 5s or interrupted!");

        // on timeout or interruption, return whatever we have at the current time
        return expBits;
    }

    static void initExperiments(ExperimentPrefs prefs, String uniqueToken) {
        if (!prefs.contains("expbits")) {
            // The seed mixes the caller's token with a random 64-bit value written in hex.
            String rand = uniqueToken + Long.toHexString(new SecureRandom().nextLong());

            expBits = Hashing.hash(rand);

            // first run: persist immediately
            prefs.edit().putLong("expbits", expBits).commit();
        } else {
            expBits = prefs.getLong("expbits", -1L);
        }

        ExperimentFlag[] experiments = ExperimentFlag.values();

        experimentValues = new long[experiments.length];

        String expBitString = Long.toHexString(expBits);
        // hash of expbits + index per enabled experiment
        for (int i = 0; i < experimentValues.length; i++) {
            if (experiments[i].enabledByDefault) {
                // Keyed by array index, which is the flag's ordinal, so inserting or reordering
                // flags changes the values of the flags after that point. E.g. index 5 hashes the
                // hex seed followed by "5".
                experimentValues[i] = Hashing.hash(expBitString + Integer.toString(i));
            }
        }

        // Counted down after all values are written, so a caller whose await succeeds sees them.
        initLatch.countDown();
    }

    public enum ExperimentFlag {
        STOPPED_PREFS_FIRE_ON_UI_THREAD(false),
        STOPPED_USER_AGENT_METHOD(false),
        STOPPED_FETCH_APPS_THREADING(false),
        STOPPED_SKIP_QUERY_INTENT(false),
        STOPPED_CHECK_IMPRESSION_METHOD(false),
        CHECK_WAIT_TIME,
        CHECK_IMPRESSION_METHOD2,
        ASYNC_HANDLER;

        /**
         * False leaves the flag's value at 0; the no-argument constructor enables the flag.
         */
        private final boolean enabledByDefault;

        ExperimentFlag() {
            this(true);
        }

        ExperimentFlag(boolean defaultEnabled) {
            enabledByDefault = defaultEnabled;
        }
    }

}
