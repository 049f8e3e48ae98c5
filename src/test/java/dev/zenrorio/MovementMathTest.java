/*
 * Checks MovementMath's conventions, with bearings clockwise from north, and sample values for
 * lateral speed, the guess factor and its clamping.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovementMathTest {
    private static final double EAST = Math.PI / 2;

    @Test
    void lateralIsPositiveToTheRightOfTheBearingClockwiseFromNorth() {
        // Looking north, a 3 px step east is fully lateral and to the right.
        assertEquals(3, MovementMath.perpendicularComponent(3, 0, 0), 1e-9);
        // Looking east, 3 px south is to the right.
        assertEquals(3, MovementMath.perpendicularComponent(0, -3, EAST), 1e-9);
        // 10 px south over 5 ticks, seen looking east.
        assertEquals(2, MovementMath.tangentialVelocity(0, 10, 0, 0, EAST, 5), 1e-9);
        // A time of 0 leaves the 10 px undivided instead of giving a speed.
        assertEquals(10, MovementMath.tangentialVelocity(0, 10, 0, 0, EAST, 0), 1e-9);
        // The point (50, 400), seen north from the origin, is 50 px to the right, half of the 100
        // px reach.
        assertEquals(0.5, MovementMath.guessFactor(0, 0, 50, 400, 0, 100), 1e-9);
    }

    @Test
    void guessFactorIsClampedAndZeroWithoutAReachableArc() {
        // Lateral offsets of 500 px on either side exceed the 100 px reach, so the results clamp
        // to -1 and 1.
        assertEquals(-1, MovementMath.guessFactor(0, 0, -500, 400, 0, 100), 1e-9);
        assertEquals(1, MovementMath.guessFactor(0, 0, 500, 400, 0, 100), 1e-9);
        assertEquals(0, MovementMath.maxLateral(400, 0, 8));
        // maxLateral gives 0 here, and guessFactor then answers 0 rather than dividing by it.
        assertEquals(0, MovementMath.guessFactor(0, 0, 50, 400, 0, MovementMath.maxLateral(400, 0, 8)));
    }
}
