package util.time.clock;

/**
 * The one clock of the shared layer and the scan SDK: epoch milliseconds.
 */
public final class TimeProvider {

    private TimeProvider() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }
}
