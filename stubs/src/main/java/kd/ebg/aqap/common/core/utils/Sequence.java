/* Stands in for the host platform: unique request sequence numbers. */
package kd.ebg.aqap.common.core.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

public class Sequence {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static String genSequence() {
        return gen18Sequence();
    }

    public static String gen18Sequence() {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
        return time + String.format("%03d", COUNTER.incrementAndGet() % 1000);
    }
}
