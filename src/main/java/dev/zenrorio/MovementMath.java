package dev.zenrorio;

/**
 * Pure math for movement-physics features. Kept tick- and robocode-free so the
 * formulas can be exercised in isolation.
 */
final class MovementMath {

    private MovementMath() {}

    /**
     * Component of a 2D vector perpendicular to a line-of-sight bearing.
     * Converts a world-frame velocity into a tangential velocity relative to
     * that line. Returns px/tick for a velocity input.
     */
    static double perpendicularComponent(double vx, double vy, double lineOfSightBearing) {
        // Projection onto the direction 90° to the right of the bearing
        // (positive right).
        return vx * Math.cos(lineOfSightBearing) - vy * Math.sin(lineOfSightBearing);
    }

    /**
     * Tangential velocity between two successive positions at a known bearing,
     * normalized to a per-tick rate by the elapsed tick delta. Algebraically
     * this is just a perpendicular projection of the displacement, so
     * {@link #perpendicularComponent} does all the work.
     */
    static double tangentialVelocity(double prevX, double prevY, double currentX, double currentY,
                                     double lineOfSightBearing, long tickDelta) {
        double dx = currentX - prevX;
        double dy = currentY - prevY;
        // The tick delta is floored at 1 to avoid dividing by zero or a negative delta.
        return perpendicularComponent(dx, dy, lineOfSightBearing) / Math.max(1, tickDelta);
    }

    /**
     * Maximum lateral distance a maxVelocity-speed mover can cover while a
     * bullet at speed bulletSpeed crosses distance — the GF0/GF±1 magnitude.
     * Returns 0 when bulletSpeed is not positive.
     */
    static double maxLateral(double distance, double bulletSpeed, double maxVelocity) {
        if (bulletSpeed <= 0) return 0;
        // For example, 8 * (400 / 14) is about 229 px.
        return maxVelocity * (distance / bulletSpeed);
    }

    /**
     * Map a position to the guess factor's [-1, 1] scale relative to a wave's
     * origin + flight bearing + reachable arc. Used both to label a training
     * pair (where we sat when the wave broke) and to score a candidate spot
     * (where we'd be when the wave broke under a chosen mover). A zero
     * {@code maxLateral} (no reachable arc) collapses to 0.
     */
    static double guessFactor(double originX, double originY, double posX, double posY,
                              double fireBearing, double maxLateral) {
        if (maxLateral <= 0) return 0;
        double lateral = perpendicularComponent(posX - originX, posY - originY, fireBearing);
        // Positions beyond the reachable arc are clamped to plus or minus 1.
        return Math.max(-1.0, Math.min(1.0, lateral / maxLateral));
    }
}
