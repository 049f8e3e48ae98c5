package dev.zenrorio;

import robocode.BulletHitEvent;

/**
 * Component that receives bullet-hit events (we hit the opponent).
 */
interface BulletHitReceiver extends RobotComponent {
    /**
     * Called when one of our bullets hits the opponent.
     */
    void onBulletHit(BulletHitEvent event);
}
