package dev.zenrorio;

import robocode.HitByBulletEvent;

/**
 * Role: receive an event when we are hit by an opponent's bullet. Used by the
 * wave model to credit hits to the wave that caused them.
 */
interface HitByBulletReceiver extends RobotComponent {
    /**
     * Called with the event after KurtBot has passed it to the superclass.
     */
    void onHitByBullet(HitByBulletEvent event);
}
