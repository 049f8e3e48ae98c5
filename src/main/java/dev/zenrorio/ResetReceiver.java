package dev.zenrorio;

/** Receives a reset notification to clear its state. */
interface ResetReceiver extends RobotComponent {
    /**
     * Implementations should drop any state they keep.
     */
    void onReset();
}
