/*
 * Runs full battles through Battle and checks KurtBot's behaviour from outside: its round banners,
 * how long its radar keeps scanning, where and how far it moves, the power it fires at, and
 * whether it detects the opponent's shots. Checks read either each turn's snapshot in the
 * callback, or KurtBot's log afterwards through patterns over Battle.console. Per-turn state lives
 * in one-element arrays because a lambda can only capture effectively final locals. Numbers from
 * the log are parsed by number in the default locale.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;

/** The jobs as Robocode runs them: in-process battles of KurtBot against the sample robots. */
class KurtBotBattleTest {

    /**
     * A parse failure becomes an AssertionError carrying the unreadable text, so a malformed log
     * line fails the test with a message.
     */
    private static double number(String text) {
        try {
            // The robot's log lines are formatted in the default locale.
            return NumberFormat.getInstance().parse(text).doubleValue();
        } catch (ParseException e) {
            throw new AssertionError(text, e);
        }
    }

    @Test
    void everyRoundStartsWithTheBannerCountingTheRoundsEvenOnesWeDieIn() {
        // In a crowd of samples KurtBot dies in most rounds.
        Battle battle = Battle.run(null, "sample.RamFire,sample.Tracker,sample.Walls,sample.SpinBot,"
                + "sample.TrackFire,sample.Corners", 3);

        // Confirms KurtBot took part under the expected name before its log is trusted.
        assertEquals(Battle.KURTBOT, battle.kurtBotResults.getTeamLeaderName());
        List<String> banners = new ArrayList<>();
        // Banners are collected in log order, so the list also proves that each of the three
        // rounds printed exactly one.
        Pattern.compile("Started build \\d+ on round \\d+").matcher(battle.console)
                .results().forEach(banner -> banners.add(banner.group()));
        assertEquals(List.of("Started build 2 on round 0", "Started build 2 on round 1",
                "Started build 2 on round 2"), banners);
    }

    @Test
    void radarHoldsTheOpponentTurnAfterTurnOnceItIsFound() {
        // run[0] is the current streak of consecutive turns with a scan line, and run[1] is the
        // longest streak so far.
        int[] run = {0, 0};
        Battle.run(null, "sample.SittingDuck", 1, turn -> {
            boolean scanned = Battle.kurtBot(turn).getOutputStreamSnapshot().contains("scan: distance=");
            // A turn without a scan resets the streak to zero.
            run[0] = scanned ? run[0] + 1 : 0;
            run[1] = Math.max(run[1], run[0]);
        });

        // A sweeping radar finds the opponent once in eight turns.
        assertTrue(run[1] >= 50, "longest run of turns with a scan: " + run[1]);
    }

    @Test
    void defaultMovementKeepsMovingAwayFromTheWalls() {
        int[] turns = {0};
        double[] travel = {0};
        double[] last = {Double.NaN, Double.NaN};
        Battle battle = Battle.run(null, "sample.SittingDuck", 1, turn -> {
            IRobotSnapshot us = Battle.kurtBot(turn);
            IRobotSnapshot duck = Battle.opponent(turn);
            // Only turns after 60 in which the duck is still alive are checked and counted.
            if (turn.getTurn() > 60 && duck.getState() != RobotState.DEAD) {
                turns[0]++;
                // Distance to the nearest of the four walls of the 800x600 field.
                double wall = Math.min(Math.min(us.getX(), 800 - us.getX()), Math.min(us.getY(), 600 - us.getY()));
                assertTrue(wall > 40, "at " + wall + " px from a wall on turn " + turn.getTurn());
                // last is updated on every turn, so each step measures exactly one turn's
                // movement. It is still NaN only on the first turn, which is never counted.
                travel[0] += Math.hypot(us.getX() - last[0], us.getY() - last[1]);
            }
            last[0] = us.getX();
            last[1] = us.getY();
        });

        // With the property unset, not a single "new target:" line may appear, so the default
        // movement is not the one the wander test reads targets from.
        assertEquals(0, battle.count("new target:"));
        // Requires more than 2 px a turn on average: for example, 300 counted turns need over 600
        // px.
        assertTrue(travel[0] > 2 * turns[0], "travelled " + travel[0] + " px in " + turns[0] + " turns");
    }

    @Test
    void wanderPicksTargetsAtLeast200PxFromTheOpponent() {
        Pattern target = Pattern.compile("new target: x=(\\S+), y=(\\S+)\\R");
        List<Double> distances = new ArrayList<>();
        int[] round = {-1};
        boolean[] seen = {false};
        Battle.run("wander", "sample.SittingDuck", 2, turn -> {
            // A new round resets the seen flag, so targets picked before that round's first scan
            // are ignored.
            if (turn.getRound() != round[0]) {
                round[0] = turn.getRound();
                seen[0] = false;
            }
            String out = Battle.kurtBot(turn).getOutputStreamSnapshot();
            IRobotSnapshot duck = Battle.opponent(turn);
            // Targets picked before the first scan of a round know nothing of the opponent.
            for (Matcher m = target.matcher(out); seen[0] && m.find(); ) {
                // Distance from the logged target to where the duck is at the end of that turn.
                distances.add(Math.hypot(number(m.group(1)) - duck.getX(), number(m.group(2)) - duck.getY()));
            }
            // Set after the turn's targets are read, so targets logged in the same turn as the
            // first scan still count as picked before it.
            seen[0] |= out.contains("scan: distance=");
        });

        // At least five qualifying targets are needed, so the minimum below is not taken over an
        // empty or tiny list.
        assertTrue(distances.size() >= 5, "targets: " + distances);
        assertTrue(Collections.min(distances) >= 200, "targets: " + distances);
    }

    @Test
    void gunFiresAtPowerOneAndHitsAMovingRobot() {
        Set<Double> powers = new HashSet<>();
        Battle battle = Battle.run(null, "sample.Walls", 1, turn -> {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // Owner index 0 is KurtBot, matching Battle.kurtBot.
                if (bullet.getOwnerIndex() == 0) {
                    powers.add(bullet.getPower());
                }
            }
        });

        // Equality with the one-element set means every KurtBot bullet, in every turn, had power
        // 1.0.
        assertEquals(Set.of(1.0), powers);
        assertTrue(battle.kurtBotResults.getBulletDamage() > 0);
    }

    @Test
    void opponentShotsAreDetectedAndLoggedWithTheirPower() {
        Set<String> fired = new HashSet<>();
        Set<Double> powers = new HashSet<>();
        Battle battle = Battle.run(null, "sample.Fire", 2, turn -> {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                if (bullet.getOwnerIndex() == 1) {
                    // Round and bullet id together form the key. A bullet then counts once
                    // although it appears in many turns' snapshots, and it stays apart from a
                    // bullet with the same id in the other round.
                    fired.add(turn.getRound() + ":" + bullet.getBulletId());
                    powers.add(bullet.getPower());
                }
            }
        });

        List<Double> drops = new ArrayList<>();
        Pattern.compile("opponent shot: tick=\\S+, energyDrop=(\\S+), opponent=sample\\.Fire\\R")
                .matcher(battle.console).results().forEach(shot -> drops.add(number(shot.group(1))));
        assertFalse(drops.isEmpty());
        // More detections than bullets fired would mean some drops were reported as shots that
        // never existed.
        assertTrue(drops.size() <= fired.size(), drops.size() + " shots detected of " + fired.size());
        // A robot that skips turns under load can miss a hit event, so a few drops may be off.
        long matching = drops.stream()
                .filter(drop -> powers.stream().anyMatch(power -> Math.abs(power - drop) < 1e-3)).count();
        // At least 80% of the logged drops must match, within 0.001, a power the opponent actually
        // fired.
        assertTrue(matching >= 0.8 * drops.size(), drops + " against powers " + powers);
    }
}
