/*
 * Stand-in for the host platform: positive long ids, unique across processes: milliseconds since 2020 (41 bits),
 * a random node number drawn once per process (10 bits) and a sequence within the millisecond (12 bits).
 */
package kd.bos.id;

import java.security.SecureRandom;

public class ID {

    private static final long EPOCH = 1577836800000L;
    private static final long NODE = new SecureRandom().nextInt(1 << 10);
    private static long lastMillis;
    private static long sequence;

    public static synchronized long genLongId() {
        long millis = System.currentTimeMillis();
        if (millis < lastMillis) {
            millis = lastMillis;
        }
        if (millis == lastMillis) {
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                millis = lastMillis + 1;
                while (System.currentTimeMillis() < millis) {
                    Thread.onSpinWait();
                }
            }
        } else {
            sequence = 0;
        }
        lastMillis = millis;
        return ((millis - EPOCH) << 22) | (NODE << 12) | sequence;
    }
}
