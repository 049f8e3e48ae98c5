/*
 * Tests LockOnRadarScanner's two modes against the commands HostedKurtBot keeps: sweeping, counted
 * in sweeps, and locking onto a scanned opponent that is not a sentry, recorded in radarTurn. The
 * scanner is ticked directly, without advancing the bot's time.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;

class LockOnRadarScannerTest {
    private final HostedKurtBot bot = new HostedKurtBot();
    private final LockOnRadarScanner scanner = new LockOnRadarScanner(bot);

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            scanner.tick();
        }
    }

    @Test
    void sweepsUntilAScanThenHoldsUntilThreeTicksPassWithoutOne() {
        ticks(1);
        assertEquals(1, bot.sweeps);
        // The last argument marks the scanned robot as a sentry.
        scanner.onScannedRobot(new ScannedRobotEvent("sentry", 100, 1, 160, 0, 0, true));
        ticks(1);
        assertEquals(2, bot.sweeps, "a sentry does not lock the radar");

        // East of us with the radar facing north: turn right past it by 2 asin(16 / 160).
        scanner.onScannedRobot(bot.scan("target", 560, 300, 100));
        assertEquals(Math.PI / 2 + 2 * Math.asin(0.1), bot.radarTurn, 1e-9);
        // The three ticks after the scan keep the lock, so sweeps stays at 2. The fourth tick
        // without a scan sweeps again.
        ticks(3);
        assertEquals(2, bot.sweeps);
        ticks(1);
        assertEquals(3, bot.sweeps);
    }

    @Test
    void turnsLeftPastAnOpponentOnTheLeft() {
        scanner.onScannedRobot(bot.scan("target", 240, 300, 100));
        // For an opponent 160 px west, the turn is to the left: at least a quarter turn, plus a
        // 0.1 rad margin.
        assertTrue(bot.radarTurn < -Math.PI / 2 - 0.1, "radar turn " + bot.radarTurn);
    }
}
