package dev.zenrorio;

import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Basic gun and fire logic.
 * Uses the BasicLocationPredictor for direction,
 * fires at the predictor's fire power whenever on target
 */
class BasicGunner implements Tick, DebugDraw, ScanReceiver, RoundEndReceiver {

    private final AdvancedRobot robot;
    private final BasicLocationPredictor locationPredictor;

    /** Whether we currently have a target. */
    private boolean hasTarget = false;

    /** Target location. */
    private double targetX;
    private double targetY;

    /** How far off (radians) from the target that we'll shoot. */
    private static final double ALIGNMENT_THRESHOLD = Math.toRadians(5.0);


    public BasicGunner(AdvancedRobot robot, BasicLocationPredictor locationPredictor) {
        this.robot = robot;
        this.locationPredictor = locationPredictor;
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        // Once set, hasTarget stays true for the rest of the object's life, so the gun keeps
        // aiming at the last scan.
        this.hasTarget = true;
        // simple absolute conversion: x = x + r*sin(a), y = y + r*cos(a);
        this.targetX = this.robot.getX() + event.getDistance() * Math.sin(this.robot.getHeadingRadians() + event.getBearingRadians());
        // Bearing is relative to our body heading, so adding the heading gives an absolute angle;
        // sin gives x because Robocode angles start at north.
        this.targetY = this.robot.getY() + event.getDistance() * Math.cos(this.robot.getHeadingRadians() + event.getBearingRadians());
    }

    @Override
    public void draw(Graphics2D g) {
    }

    @Override
    public void tick() {
        if (!this.hasTarget) {
            // Without any scan targetX and targetY are still zero, so aiming would point at the
            // field corner.
            return; // need a target first
        }

        // direct turn, as is
        var directBearing = Math.atan2(this.targetX - this.robot.getX(), this.targetY - this.robot.getY());

        // learned aim from the location predictor
        var aimBearing = this
            .locationPredictor
            .bestFireBearing()
            .map(BasicLocationPredictor.AimSolution::bearing)
            .orElse(directBearing);

        // turn as needed
        var turn = Utils.normalRelativeAngle(aimBearing - this.robot.getGunHeadingRadians());
        this.robot.setTurnGunRightRadians(turn);

        // Fires on the current turn size, before the gun has finished turning, so a shot may leave
        // up to the threshold off the aim.
        if (Math.abs(turn) < ALIGNMENT_THRESHOLD) {
            // aligned enough for a shot
            this.robot.setFire(BasicLocationPredictor.FIRE_POWER);
        }
    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) { }
}
