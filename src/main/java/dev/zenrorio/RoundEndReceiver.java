package dev.zenrorio;

import robocode.RoundEndedEvent;

/** Notified when a round ends. */
interface RoundEndReceiver extends RobotComponent {
    /**
     * Called once at the end of each round.
     */
    void onRoundEnded(RoundEndedEvent event);
}
