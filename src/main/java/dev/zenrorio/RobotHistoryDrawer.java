/*
 * Draws a debug view of one location history: a magenta dot where the robot was stepsBehind ticks
 * before the history's last tick, and a cyan line joining each pair of consecutive records in
 * index order.
 */
package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Optional;

class RobotHistoryDrawer implements Tick, DebugDraw {
    private final LocationHistory history;
    private final long stepsBehind;

    public RobotHistoryDrawer(LocationHistory history, long stepsBehind) {
        this.history = history;
        this.stepsBehind = stepsBehind;
    }

    @Override
    public void draw(Graphics2D g) {
        if (history.size == 0) return;
        // With lastTick 100 and stepsBehind 10, this looks up tick 90; if that finds nothing, only
        // the trail is drawn.
        long targetTick = history.lastTick - stepsBehind;
        Optional<LocationHistory.LocationHistoryRecord> recordOpt = history.getAtTick(targetTick);
        if (recordOpt.isPresent()) {
            LocationHistory.LocationHistoryRecord record = recordOpt.get();
            g.setColor(Color.MAGENTA);
            g.fillOval((int) record.x - 5, (int) record.y - 5, 10, 10);
        }
        g.setColor(Color.CYAN);
        // At least two records are needed before any segment is drawn.
        for (int i = 0; i < history.size - 1; i++) {
            LocationHistory.LocationHistoryRecord r1 = history.at(i);
            LocationHistory.LocationHistoryRecord r2 = history.at(i + 1);
            g.drawLine((int) r1.x, (int) r1.y, (int) r2.x, (int) r2.y);
        }
    }

    @Override
    public void tick() {
    }

}
