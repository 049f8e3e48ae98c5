package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import robocode.util.Utils;

class BasicLocationPredictorTest {

    @Test
    void theGunLeadsACirclingOpponentByTheArcItCoversInFlight() {
        HostedKurtBot bot = new HostedKurtBot();
        // 4 px a tick clockwise around us at 250 px; a bullet of power 1 takes 15 ticks.
        double radius = 250;
        // Angular speed in radians a tick: 4 / 250 = 0.016, so the 15-tick flight covers 0.24 rad
        // of the circle.
        double speed = 4 / radius;
        // The circle is centred on our own spot (400, 300), so the opponent's bearing at tick t is
        // speed * t.
        bot.events = b -> b.onScannedRobot(
                b.scan("circler", 400 + radius * Math.sin(speed * b.time), 300 + radius * Math.cos(speed * b.time), 100));
        bot.runTurns(60);

        // The gun faces north, so its turn is the aim; the last scan was at tick 59.
        double lead = Utils.normalRelativeAngle(bot.gunTurn - speed * 59);
        // Aim is labelled in 3 px bins: within a bin's angle of the 15-tick arc.
        assertEquals(Math.atan(Math.sin(speed * 15)), lead, 3 / radius);
    }
}
