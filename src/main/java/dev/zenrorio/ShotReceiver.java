package dev.zenrorio;

/**
 * Receives a {@link OpponentShotEvent} when an opponent shot is detected.
 */
interface ShotReceiver extends RobotComponent {
    /**
     * Called once for each detected shot.
     */
    void onOpponentShot(OpponentShotEvent event);
}
