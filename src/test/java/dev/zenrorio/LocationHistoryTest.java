/*
 * Tests LocationHistory as a ring buffer with capacity 3, filled with samples of our own position
 * stamped with the time set on the HostedKurtBot. It also tests the nearest-tick lookup with an
 * optional window.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocationHistoryTest {
    private final HostedKurtBot bot = new HostedKurtBot();
    /**
     * Capacity 3, so a fourth record evicts the oldest.
     */
    private final LocationHistory history = new LocationHistory(bot, 3);

    private void recordAt(long... ticks) {
        for (long tick : ticks) {
            bot.time = tick;
            history.append(history.sampleSelf());
        }
    }

    private long tickNear(long target, long window) {
        return history.getAtTick(target, window).orElseThrow().tick;
    }

    @Test
    void ringBufferKeepsTheNewestRecordsOldestFirst() {
        recordAt(0, 10, 20, 30, 40);

        List<Long> ticks = new ArrayList<>();
        for (int i = 0; i < history.size; i++) {
            ticks.add(history.at(i).tick);
        }
        // Of five records only the last three remain, and at(0) is the oldest of them.
        assertEquals(List.of(20L, 30L, 40L), ticks);
    }

    @Test
    void getAtTickTakesTheNearestRecordWithinTheWindow() {
        assertTrue(history.getAtTick(5).isEmpty());
        recordAt(0, 10, 20, 30);

        assertEquals(20, tickNear(24, 0));
        // 25 is 5 ticks from both 20 and 30.
        assertEquals(20, tickNear(25, 0), "a tie goes to the earlier record");
        assertEquals(30, tickNear(26, 0));
        // Tick 0 was evicted by the fourth record, so the oldest record is 10. A window of 0 puts
        // no limit on distance, as the far targets here show.
        assertEquals(10, tickNear(-100, 0));
        assertEquals(30, tickNear(100, 0));
        // 27 is 3 ticks from 30, within the window of 3.
        assertEquals(30, tickNear(27, 3));
        // 25 is 5 ticks from its nearest record, beyond the window of 4, so nothing is returned.
        assertTrue(history.getAtTick(25, 4).isEmpty());
    }
}
