/*
 * Pairs our location history with the opponent's so both can be looked up at one tick, either each
 * on its own or as one relative position. Every lookup passes the same tick and maxAge to
 * getAtTick, and relative is empty unless both histories return a record.
 */
package dev.zenrorio;

import java.util.Optional;

class PositionTimeline {
    private final LocationHistory self;
    private final LocationHistory opponent;

    PositionTimeline(LocationHistory self, LocationHistory opponent) {
        this.self = self;
        this.opponent = opponent;
    }

    Optional<LocationHistory.LocationHistoryRecord> absoluteSelf(long tick, long maxAge) {
        return self.getAtTick(tick, maxAge);
    }

    Optional<LocationHistory.LocationHistoryRecord> absoluteOpponent(long tick, long maxAge) {
        return opponent.getAtTick(tick, maxAge);
    }

    /**
     * Gunner's-eye view: delta from self to opponent and "orientation" of opponent robot
     */
    record RelativePosition(
            double dx, double dy,
            double distance,
            double bearing,
            double orientationDelta,
            long selfTick,
            long opponentTick
    ) {
    }

    /**
     * Both records may come from different ticks, which selfTick and opponentTick expose. Bearing
     * is taken from our orientation: with the opponent due east (dx 100, dy 0) and our orientation
     * at 0, atan2 gives pi/2.
     */
    Optional<RelativePosition> relative(long tick, long maxAge) {
        Optional<LocationHistory.LocationHistoryRecord> selfRec = self.getAtTick(tick, maxAge);
        Optional<LocationHistory.LocationHistoryRecord> oppRec = opponent.getAtTick(tick, maxAge);
        if (selfRec.isEmpty() || oppRec.isEmpty()) {
            return Optional.empty();
        }
        LocationHistory.LocationHistoryRecord s = selfRec.get();
        LocationHistory.LocationHistoryRecord o = oppRec.get();
        double dx = o.x - s.x;
        double dy = o.y - s.y;
        return Optional.of(new RelativePosition(
                dx, dy,
                Math.hypot(dx, dy),
                normalizeRelativeAngle(Math.atan2(dx, dy) - s.orientation),
                normalizeRelativeAngle(o.orientation - s.orientation),
                s.tick, o.tick
        ));
    }

    /**
     * Java's % keeps the sign of the dividend, hence the two corrections. For example, 3pi/2 gives
     * x = 3pi/2, which is above pi, so the result is -pi/2; -pi is moved up to pi.
     */
    private static double normalizeRelativeAngle(double angle) {
        // Result in (-pi, pi].
        double x = angle % (2 * Math.PI);     // sign of x follows sign of angle
        if (x <= -Math.PI) {
            return x + 2 * Math.PI;
        } else if (x > Math.PI) {
            return x - 2 * Math.PI;
        } else {
            return x;
        }
    }
}
