package dev.zenrorio;

import java.util.function.Consumer;

import robocode.ScannedRobotEvent;

/**
 * Test helper: KurtBot without the Robocode host. It answers position, time, headings and the
 * battlefield where the host would, keeps the last set* commands instead of acting on them, and
 * runs KurtBot's own run() loop for a number of turns, delivering each turn's events from
 * execute() as the host does.
 */
class HostedKurtBot extends KurtBot {
    /**
     * We start in the middle of the 800x600 field, facing north.
     */
    double x = 400, y = 300, heading, velocity, gunHeading, radarHeading;
    double width = 800, height = 600;
    long time;
    int roundNum;
    /** The last commands, and the turns the radar was told to sweep. */
    double ahead, turn, gunTurn, radarTurn, firePower;
    /**
     * Counts calls to setTurnRadarLeft in degrees; their angle is dropped.
     */
    int sweeps;
    /** Delivers the events of the turn that execute() starts. */
    Consumer<HostedKurtBot> events = bot -> { };

    /**
     * The number of execute() calls left before Stop is thrown.
     */
    private int turnsLeft;

    /**
     * Thrown from execute() to leave KurtBot.run() once the last turn has ended.
     */
    private static final class Stop extends RuntimeException {
    }

    /** Runs KurtBot.run() for turns ticks, each followed by the next turn's events. */
    HostedKurtBot runTurns(int turns) {
        // turns must be positive: with zero the count passes zero and never stops.
        turnsLeft = turns;
        try {
            run();
        } catch (Stop stopped) {
            // the last turn ended
        }
        return this;
    }

    /** The opponent seen at (ox, oy) with the given energy, as Robocode's scan reports it. */
    ScannedRobotEvent scan(String name, double ox, double oy, double energy) {
        // Robocode bearings run clockwise from north, hence atan2(dx, dy), made relative to our
        // heading and left unnormalized.
        double bearing = Math.atan2(ox - x, oy - y) - heading;
        // The opponent's heading and velocity are reported as 0, and it is never a sentry.
        return new ScannedRobotEvent(name, energy, bearing, Math.hypot(ox - x, oy - y), 0, 0, false);
    }

    @Override
    public void execute() {
        // Time goes up before the events, so they carry the new turn's tick.
        time++;
        events.accept(this);
        // Counted down after the events, so the last turn's events are still delivered.
        if (--turnsLeft == 0) {
            throw new Stop();
        }
    }

    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public long getTime() { return time; }
    @Override public int getRoundNum() { return roundNum; }
    @Override public double getHeadingRadians() { return heading; }
    @Override public double getVelocity() { return velocity; }
    @Override public double getGunHeadingRadians() { return gunHeading; }
    @Override public double getRadarHeadingRadians() { return radarHeading; }
    @Override public double getBattleFieldWidth() { return width; }
    @Override public double getBattleFieldHeight() { return height; }
    /**
     * These switches are accepted and ignored; gun and radar headings change only when a test sets
     * them.
     */
    @Override public void setAdjustRadarForRobotTurn(boolean independent) { }
    @Override public void setAdjustRadarForGunTurn(boolean independent) { }
    @Override public void setAdjustGunForRobotTurn(boolean independent) { }
    @Override public void setAhead(double distance) { ahead = distance; }
    @Override public void setTurnRightRadians(double radians) { turn = radians; }
    @Override public void setTurnGunRightRadians(double radians) { gunTurn = radians; }
    @Override public void setTurnRadarRightRadians(double radians) { radarTurn = radians; }
    @Override public void setTurnRadarLeftRadians(double radians) { radarTurn = -radians; }
    @Override public void setTurnRadarLeft(double degrees) { sweeps++; }
    @Override public void setFire(double power) { firePower = power; }
}
