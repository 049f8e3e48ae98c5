package dev.zenrorio;

import java.util.Optional;

import robocode.AdvancedRobot;

/**
 * Common code for maintaining a ring buffer of historical state
 */
class LocationHistory {

    protected final AdvancedRobot robot;

    class LocationHistoryRecord {
        double x;
        double y;
        double orientation;
        double velocity;
        long tick;
    }

    /**
     * This starts at -1 to mean nothing has been recorded yet.
     */
    long lastTick = -1;

    // ring buffer members
    private final LocationHistoryRecord[] buffer;
    private int start = 0;
    int size = 0;

    LocationHistory(AdvancedRobot robot , int max_history_ticks){
        this.robot = robot;
        buffer = new LocationHistoryRecord[max_history_ticks];
    }


    LocationHistoryRecord at(int i) {
        // Logical index 0 is the oldest record, and i must be in the range [0, size).
        return buffer[(start + i) % buffer.length];
    }

    /**
     * Common code for polling a robot location
     * @return Current robot location
     */
    protected LocationHistoryRecord sampleSelf() {
        // A fresh record is allocated on each sample, so stored records are never changed later.
        LocationHistoryRecord ref = new LocationHistoryRecord();
        ref.x = robot.getX();
        ref.y = robot.getY();
        ref.orientation = robot.getHeadingRadians();
        ref.velocity = robot.getVelocity();
        ref.tick = robot.getTime();

        return ref;
    }


    protected void append(final LocationHistoryRecord ref) {
        // While the buffer is filling, the write goes after the last entry; once full, it
        // overwrites the oldest entry and advances start.
        if (size < buffer.length) {
            buffer[(start + size) % buffer.length] = ref;
            size++;
        } else {
            buffer[start] = ref;
            start = (start + 1) % buffer.length;
        }
    }

    /**
     * Looks up the log entry that most closely matches the supplied tick.
     * Uses binary search and picks the more closely matching by delta of two candidates. It verifies that the
     * best candidate is within the tick window, and returns an empty Optional if no record qualifies.
     *
     * @param targetTick Desired tick.  Ideally this will be within window of the history
     * @param windowTicks maximum acceptable difference between history and desired tick number; 0 or less means no limit
     * @return Reference to the record with the closest matching tick
     */
    Optional<LocationHistoryRecord> getAtTick(long targetTick, long windowTicks) {
        // binary-search the smallest index with ring[i].tick() >= targetTick, then check i-1
        // and i as candidates.

        // binary search
        // Find the lowest index with ring[i].tick() >= targetTick
        int lo = 0, hi = size;
        // The binary search assumes the ticks increase along the buffer, which holds when records
        // are appended in time order.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (this.at(mid).tick < targetTick) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }

        // Choose the closest matching index by checking the neighbors
        LocationHistoryRecord best = null;
        long bestDelta = Long.MAX_VALUE;
        // Only lo-1 and lo are checked, as the two records bracketing targetTick; on a tie the
        // earlier record wins.
        for (int i = Math.max(0, lo - 1); i < Math.min(size, lo + 1); i++) {
            long delta = Math.abs(this.at(i).tick - targetTick);
            if ((windowTicks <= 0 || delta <= windowTicks) && delta < bestDelta) {
                bestDelta = delta;
                best = this.at(i);
            }
        }
        // An empty history or a window miss both return empty.
        return Optional.ofNullable(best);
    }

    Optional<LocationHistoryRecord> getAtTick(long targetTick) {
        // A window of 0 means no limit, so this always returns the closest record when the history
        // is not empty.
        return getAtTick(targetTick, 0);
    }
}
