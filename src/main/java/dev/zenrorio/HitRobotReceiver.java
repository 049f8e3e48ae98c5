package dev.zenrorio;

import robocode.HitRobotEvent;

/**
 * Role: receive an event when we collide with another robot.
 */
interface HitRobotReceiver extends RobotComponent {
    /**
     * No component is shown implementing this role.
     */
    void onHitRobot(HitRobotEvent event);
}
