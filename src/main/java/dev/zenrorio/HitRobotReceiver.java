package dev.zenrorio;

import robocode.HitRobotEvent;

/**
 * Role: receive an event when we collide with another robot.
 */
interface HitRobotReceiver extends RobotComponent {
    /**
     * OpponentShotDetector takes it to count the ram damage the opponent takes.
     */
    void onHitRobot(HitRobotEvent event);
}
