/*
 * Generates increasing 64-bit ids within one JVM from the current millisecond, a fixed machine id
 * and a per-millisecond counter, with all state in static fields guarded by the synchronized
 * nextId.
 */
package cn.lansatec.client.organization.service.store.utils;

/**
 * 雪花算法id生成：41位毫秒时间戳（自2020-01-01起）+ 10位机器号 + 12位序列号
 */
public final class SnowFlake {

    private static final long EPOCH = 1577836800000L;

    private static final long MACHINE_BITS = 10L;

    private static final long SEQUENCE_BITS = 12L;

    /**
     * Low 12 bits set, giving 4095, so the counter wraps to 0 after that value.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private static final long MACHINE_ID = 0L;

    private static long sequence = 0L;

    private static long lastTimestamp = -1L;

    private SnowFlake() {
    }

    public static synchronized Long nextId() {
        long timestamp = System.currentTimeMillis();
        // 时钟回拨时沿用上次的时间戳，保证id递增
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // A wrap means 4096 ids were already issued this millisecond, so the loop spins until
            // the clock moves past lastTimestamp.
            if (sequence == 0L) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: 5 ms after EPOCH with sequence 3 gives 5 << 22 | 3 = 20971523.
        return ((timestamp - EPOCH) << (MACHINE_BITS + SEQUENCE_BITS)) | (MACHINE_ID << SEQUENCE_BITS) | sequence;
    }
}
