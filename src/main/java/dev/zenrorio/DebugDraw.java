package dev.zenrorio;

import java.awt.Graphics2D;

/**
 * Component that provides draw-related output for this tick.
 */
interface DebugDraw extends RobotComponent {
    /**
     * Called with the robot's debug graphics each tick; implementations may draw nothing.
     */
    void draw(Graphics2D g);
}
