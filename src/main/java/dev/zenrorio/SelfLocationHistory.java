/*
 * Samples our own robot into the inherited location history on each tick, setting lastTick to the
 * current time before appending.
 */
package dev.zenrorio;

import robocode.AdvancedRobot;

@SuppressWarnings({"java:S2209"})
class SelfLocationHistory extends LocationHistory implements Tick {
    SelfLocationHistory(AdvancedRobot robot, int max_history_ticks) {
        super(robot, max_history_ticks);
    }

    @Override
    public void tick() {
        lastTick = robot.getTime();
        append(sampleSelf());
    }
}
