package dev.zenrorio;

/**
 * Marker interface for components handled by the ComponentRegistry.
 * Capability contracts (Tick, DebugDraw, etc.) extend this.
 */
interface RobotComponent {
}
