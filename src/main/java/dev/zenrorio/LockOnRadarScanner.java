package dev.zenrorio;

import java.util.logging.Level;
import java.util.logging.Logger;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Locks the radar onto the opponent instead of sweeping, offering the highest possible resolution.
 */
class LockOnRadarScanner implements Tick, ScanReceiver{

    /**
     * Holds the robot whose radar this scanner turns.
     */
    private AdvancedRobot robot;
    private boolean hasSeenOpponent = false;
    long ticksSinceSeenOpponent = 0;

    public LockOnRadarScanner(AdvancedRobot robot) {
        this.robot = robot;
    }

    @Override
    public void tick() {
        if (!hasSeenOpponent) {
            // When nothing is locked, the radar keeps turning its full queued circle, which sweeps
            // the arena.
            robot.setTurnRadarLeft(360.0);  // If opponent isn't locked, keep scanning for it.
        } else {
            ticksSinceSeenOpponent++;
            // The lock is dropped after three ticks without a scan, and a sweep resumes next tick.
            if (ticksSinceSeenOpponent > 2) {
                Logger.getLogger(LockOnRadarScanner.class.getName()).log(Level.WARNING, "lost opponent after {0} ticks", ticksSinceSeenOpponent);
                hasSeenOpponent = false;
                ticksSinceSeenOpponent = 0;
                return;
            }
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        Logger logger = Logger.getLogger(LockOnRadarScanner.class.getName());

        if (event.isSentryRobot()){
            // Sentry robots are ignored, so they never refresh the lock.
            return;
        }
        logger.log(Level.INFO, "scan: distance={0}, bearing={1}", new Object[]{event.getDistance(), event.getBearing()});
        hasSeenOpponent = true;
        ticksSinceSeenOpponent = 0;

        // How far apart both robots can move in one tick (each at most 8 px per turn)
        final double maxRelativeVelocity = 16.0;
        // The asin argument is capped at 1 so that close range cannot produce NaN; for example, at
        // 160 px this is 2 * asin(0.1), about 11.5 degrees.
        double maxMovementRadians = Math.asin(Math.min(1, maxRelativeVelocity / event.getDistance())) * 2.0;
        logger.log(Level.INFO, "maxMovementDegrees={0}", Math.toDegrees(maxMovementRadians));

        // Calculate offset to opponent
        double currentRadarHeading = robot.getRadarHeadingRadians();
        double absoluteBearing = robot.getHeadingRadians() + event.getBearingRadians();
        double radarOffset = Utils.normalRelativeAngle(absoluteBearing - currentRadarHeading);
        logger.log(Level.INFO, "radarOffsetDegrees={0}", Math.toDegrees(radarOffset));

        // Turn toward opponent plus additional adjustment for how far either may have moved this tick since last scan.
        if (radarOffset > 0) {
            // The overshoot on the side of the turn keeps the opponent inside the next radar arc,
            // so the lock holds.
            robot.setTurnRadarRightRadians(radarOffset + maxMovementRadians);
        } else {
            robot.setTurnRadarLeftRadians(-radarOffset + maxMovementRadians);
        }
    }

}
