/*
 * Records the scanned opponent's position, heading, velocity and scan time into the inherited
 * location history on each scan. Tick does not record anything; it only moves the last-tick marker
 * to the current time.
 */
package dev.zenrorio;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

class OpponentLocationHistory extends LocationHistory implements Tick, ScanReceiver {
    OpponentLocationHistory(AdvancedRobot robot, int max_history_ticks) {
        super(robot, max_history_ticks);
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        LocationHistoryRecord record = new LocationHistoryRecord();
        // Bearings run clockwise from north, so x takes the sine and y the cosine of our heading
        // plus the relative bearing.
        double absoluteBearing = robot.getHeadingRadians() + event.getBearingRadians();
        record.x = robot.getX() + event.getDistance() * Math.sin(absoluteBearing);
        record.y = robot.getY() + event.getDistance() * Math.cos(absoluteBearing);
        record.orientation = event.getHeadingRadians();
        record.velocity = event.getVelocity();
        record.tick = robot.getTime();
        append(record);
    }

    @Override
    @SuppressWarnings("java:S2209")
    public void tick() {
        // This advances every turn even without a scan, so readers count back from the present
        // time.
        lastTick = robot.getTime();
    }
}
