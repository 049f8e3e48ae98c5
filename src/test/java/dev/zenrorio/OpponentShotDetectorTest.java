/*
 * Tests OpponentShotDetector, which turns drops in a scanned opponent's energy into
 * OpponentShotEvents delivered through the ComponentRegistry to each ShotReceiver. Each test turn
 * advances the clock, feeds the scan, then ticks the detector. Events reported between two scans
 * therefore correct the drop seen at the next scan.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;

class OpponentShotDetectorTest {
    private final HostedKurtBot bot = new HostedKurtBot();
    private final List<OpponentShotEvent> shots = new ArrayList<>();
    private final OpponentShotDetector detector;

    OpponentShotDetectorTest() {
        ComponentRegistry registry = new ComponentRegistry();
        // The cast makes the method reference a ShotReceiver, so every detected shot lands in the
        // shots list.
        registry.register((ShotReceiver) shots::add);
        detector = new OpponentShotDetector(bot, registry);
    }

    /** A turn in which the opponent is scanned 300 px west of us. */
    private void turn(ScannedRobotEvent scan) {
        bot.time++;
        detector.onScannedRobot(scan);
        detector.tick();
    }

    private void scanned(String name, double energy) {
        turn(bot.scan(name, 100, 300, energy));
    }

    @Test
    void theDropIsCorrectedForOurBulletAndRamDamageAndTheirHitBonus() {
        scanned("opponent", 100);
        // We deal 4 damage, they fire 1 and win 6 back by hitting us with a shot of power 2.
        detector.onBulletHit(new BulletHitEvent("opponent", 96, new Bullet(0, 0, 0, 1, "us", "opponent", false, 1)));
        detector.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, 0, 0, 2, "opponent", "us", false, 2)));
        // This hit comes from another robot, so it adds nothing to this opponent's energy.
        detector.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, 0, 0, 2, "other", "us", false, 3)));
        // 101 = 100 - 4 damage taken - 1 fired + 6 bonus for hitting us with power 2, so the
        // corrected drop is exactly 1.
        scanned("opponent", 101);

        // Tick 2 is the second scan, and PI/2 points east, from the opponent at (100, 300) toward
        // us.
        assertEquals(List.of(new OpponentShotEvent(2, "opponent", 1.0, 100, 300, Math.PI / 2)), shots);
        // Ramming them costs them 0.6 without a shot.
        detector.onHitRobot(new HitRobotEvent("opponent", 0, 100.4, true));
        // 100.4 is 101 minus the 0.6 ram damage, so the corrected drop is zero.
        scanned("opponent", 100.4);
        assertEquals(1, shots.size());
    }

    @Test
    void dropsUnderATenthAndSentriesAreNoShots() {
        scanned("opponent", 100);
        // A drop of 0.05 is below the tenth needed to count as a shot.
        scanned("opponent", 99.95);
        // A sentry scan must not produce a shot.
        turn(new ScannedRobotEvent("sentry", 50, 0, 100, 0, 0, true));
        assertTrue(shots.isEmpty());
        scanned("opponent", 99.85);
        assertEquals(1, shots.size());
    }

    @Test
    void aNewOpponentOrANewRoundStartsAFreshBaseline() {
        scanned("first", 100);
        scanned("second", 50);
        // A new round starts a fresh baseline even for the same opponent, so 50 to 40 across the
        // round change is no shot.
        bot.roundNum++;
        scanned("second", 40);
        assertTrue(shots.isEmpty());
        scanned("second", 39);
        // Only the drop from 40 to 39 within the new round is reported.
        assertEquals(1.0, shots.get(0).energyDrop(), 1e-9);
    }
}
