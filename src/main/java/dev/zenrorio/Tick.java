/*
 * Capability contract for components driven by a no-argument tick call.
 */
package dev.zenrorio;

interface Tick extends RobotComponent {
    void tick();
}
