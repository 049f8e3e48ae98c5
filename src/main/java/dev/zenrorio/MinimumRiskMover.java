package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Optional;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Spot-picking, anti-camp movement.
 *
 * <p>Instead of orbiting a fixed point, repeatedly sample random nearby
 * destinations and go to the one with the lowest risk. A fixed orbit hands
 * the opponent a free model of where we'll be; randomizing destinations
 * breaks that.
 *
 * <p>Steering drives nose-forward, backing up via {@code setAhead}
 * when the target is past 90°, and candidates too close to a wall are
 * rejected by a hard margin.
 */
class MinimumRiskMover implements Tick, DebugDraw {

    /**
     * Walls start adding risk within 110 px and add up to WALL_WEIGHT when touching them.
     */
    private static final double WALL_SAFE_DISTANCE = 110;
    /**
     * Candidates closer than this to any wall are never picked.
     */
    private static final double WALL_HARD_MARGIN = 40;
    private static final double MIN_MOVE_RADIUS = 70;
    private static final double MAX_MOVE_RADIUS = 200;

    private static final int CANDIDATES = 60;
    /**
     * Range error adds risk linearly; for example, a distance of 480 adds 0.5.
     */
    private static final double PREFERRED_DISTANCE = 320;

    private static final double WALL_WEIGHT = 1.5;
    private static final double DISTANCE_WEIGHT = 1.0;
    private static final double STRAFE_WEIGHT = 0.75;
    /** Weight on the enemy-dodge term. Multiplies a predicted-break-position guess factor's GunfireModel aim score. */
    private static final double GUNFIRE_WEIGHT = 1.0;

    private static final double ARRIVE_RADIUS = 45;
    /**
     * A destination older than 30 ticks is repicked, even before we arrive.
     */
    private static final long MAX_TICKS_PER_DESTINATION = 30;

    private final AdvancedRobot robot;
    private final PositionTimeline timeline;
    /** Nullable: with no model the mover is a plain spot-picker. */
    private final GunfireModel gunfire;

    private double destinationX;
    private double destinationY;
    private boolean hasDestination = false;
    private long destinationTick = 0;
    /** The break tick of the wave we chose this destination against — repick when a new wave appears. */
    private long destinationWaveBreakTick = Long.MIN_VALUE;

    MinimumRiskMover(AdvancedRobot robot, PositionTimeline timeline) {
        this(robot, timeline, null);
    }

    MinimumRiskMover(AdvancedRobot robot, PositionTimeline timeline, GunfireModel gunfire) {
        this.robot = robot;
        this.timeline = timeline;
        this.gunfire = gunfire;
    }

    @Override
    public void tick() {
        // Read the opponent from the fused timeline at the current tick.
        Optional<LocationHistory.LocationHistoryRecord> opponentOpt =
            timeline.absoluteOpponent(robot.getTime(), 0);
        // The opponent may be absent; the risk then falls back to the wall and gunfire terms.
        if (needsNewDestination()) {
            LocationHistory.LocationHistoryRecord opponent = opponentOpt.orElse(null);
            pickDestination(opponent);
        }
        steerToDestination();
    }

    private boolean needsNewDestination() {
        if (!hasDestination) return true;
        if (robot.getTime() - destinationTick > MAX_TICKS_PER_DESTINATION) return true;
        // Repick when the inbound enemy wave differs from the one this
        // destination was chosen against.
        if (gunfire != null) {
            Optional<GunfireModel.InboundWave> inbound = gunfire.inboundWave();
            // Recording the break tick lets the mover react once to each new wave instead of every
            // tick.
            if (inbound.isPresent() && inbound.get().breakTick() != destinationWaveBreakTick) {
                return true;
            }
        }
        double dx = destinationX - robot.getX();
        double dy = destinationY - robot.getY();
        // Arriving within ARRIVE_RADIUS also triggers a repick.
        return Math.hypot(dx, dy) < ARRIVE_RADIUS;
    }

    /** Sample candidates and take the lowest-risk one. */
    private void pickDestination(LocationHistory.LocationHistoryRecord opponent) {
        double selfX = robot.getX();
        double selfY = robot.getY();
        double w = robot.getBattleFieldWidth();
        double h = robot.getBattleFieldHeight();

        Optional<GunfireModel.InboundWave> inboundOpt =
            gunfire == null ? Optional.empty() : gunfire.inboundWave();
        GunfireModel.InboundWave inbound = inboundOpt.orElse(null);
        // The break tick is stored even when every candidate is rejected, so the same wave does
        // not force a repick every tick.
        destinationWaveBreakTick = inbound == null ? Long.MIN_VALUE : inbound.breakTick();

        double bestX = selfX;
        double bestY = selfY;
        double bestRisk = Double.POSITIVE_INFINITY;

        for (int i = 0; i < CANDIDATES; i++) {
            // Each candidate is a point 70 to 200 px away in a random direction.
            double ang = Math.random() * 2 * Math.PI;
            double dist = MIN_MOVE_RADIUS + Math.random() * (MAX_MOVE_RADIUS - MIN_MOVE_RADIUS);
            double cx = selfX + dist * Math.sin(ang);
            double cy = selfY + dist * Math.cos(ang);

            if (cx < WALL_HARD_MARGIN || cx > w - WALL_HARD_MARGIN
                || cy < WALL_HARD_MARGIN || cy > h - WALL_HARD_MARGIN) {
                continue;
            }

            double risk = risk(cx, cy, selfX, selfY, opponent, inbound, w, h);
            if (risk < bestRisk) {
                bestRisk = risk;
                bestX = cx;
                bestY = cy;
            }
        }

        // All candidates wall-rejected: head for the center.
        if (bestRisk == Double.POSITIVE_INFINITY) {
            bestX = w / 2;
            bestY = h / 2;
        }

        destinationX = bestX;
        destinationY = bestY;
        destinationTick = robot.getTime();
        hasDestination = true;
    }

    private double risk(double cx, double cy, double selfX, double selfY,
                        LocationHistory.LocationHistoryRecord opponent,
                        GunfireModel.InboundWave inbound,
                        double w, double h) {
        double wallDist = Math.min(Math.min(cx, w - cx), Math.min(cy, h - cy));
        double wallPen = Math.max(0, WALL_SAFE_DISTANCE - wallDist);
        double risk = WALL_WEIGHT * wallPen / WALL_SAFE_DISTANCE;

        if (opponent != null) {
            double dist = Math.hypot(cx - opponent.x, cy - opponent.y);
            risk += DISTANCE_WEIGHT * Math.abs(dist - PREFERRED_DISTANCE) / PREFERRED_DISTANCE;

            // Bearing from our *current* position to the opponent vs. the
            // direction we'd travel to the candidate. An orthogonal leg
            // (sin ≈ 1) is a strafe and lowers the risk.
            double toEnemy = Math.atan2(opponent.x - selfX, opponent.y - selfY);
            double toCandidate = Math.atan2(cx - selfX, cy - selfY);
            double rel = Utils.normalRelativeAngle(toCandidate - toEnemy);
            // A leg straight toward or away from the opponent gets no strafe bonus; a
            // perpendicular leg gets the full 0.75.
            risk -= STRAFE_WEIGHT * Math.abs(Math.sin(rel));
        }

        // Enemy-dodge: where we'd be when the inbound wave breaks if we head
        // for this destination, scored by the gunfire model.
        if (inbound != null) {
            double[] predicted = predictedBreakPosition(cx, cy, inbound.breakTick());
            double gf = MovementMath.guessFactor(inbound.originX(), inbound.originY(),
                predicted[0], predicted[1], inbound.fireBearing(), inbound.maxLateral());
            // The gunfire score is positive where hits were recorded, so it raises the risk of
            // guess factors that were hit before.
            risk += GUNFIRE_WEIGHT * gunfire.aimScore(inbound.features(), gf);
        }

        return risk;
    }

    /**
     * Where we'll be on the wave's break tick if we drive toward (cx,cy)
     * in a straight line from our current position at full speed. Returns
     * the destination itself if we can reach it before the break.
     */
    private double[] predictedBreakPosition(double cx, double cy, long breakTick) {
        long fromTick = robot.getTime();
        // The tick count is clamped at zero so that a wave already due does not produce a negative
        // travel distance.
        long ticksToBreak = Math.max(0, breakTick - fromTick);
        double pdx = cx - robot.getX();
        double pdy = cy - robot.getY();
        double distToCandidate = Math.hypot(pdx, pdy);
        // This ignores acceleration and turning, so it overestimates how far we can get.
        double traveled = Rules.MAX_VELOCITY * ticksToBreak;
        // The epsilon check avoids dividing by zero when the candidate is our own position.
        if (distToCandidate <= traveled || distToCandidate < 1e-9) {
            return new double[] {cx, cy};
        }
        double frac = traveled / distToCandidate;
        return new double[] {robot.getX() + pdx * frac, robot.getY() + pdy * frac};
    }

    /**
     * Body-space drive. Turn the smaller of the two ways; go backward
     * instead of turning past 90°.
     */
    private void steerToDestination() {
        double dx = destinationX - robot.getX();
        double dy = destinationY - robot.getY();
        double dist = Math.hypot(dx, dy);
        double absBearing = Math.atan2(dx, dy);
        double turn = Utils.normalRelativeAngle(absBearing - robot.getHeadingRadians());
        double dir = 1.0;
        if (Math.abs(turn) > Math.PI / 2) {
            // Flipping by pi and driving backward keeps the turn within plus or minus 90 degrees.
            turn = Utils.normalRelativeAngle(turn + Math.PI);
            dir = -1.0;
        }
        robot.setTurnRightRadians(turn);
        // Each queued move is capped at 100 px, and it is refreshed every tick.
        robot.setAhead(dir * Math.min(dist, 100));
    }

    @Override
    public void draw(Graphics2D g) {
        if (!hasDestination) return;
        g.setColor(Color.ORANGE);
        g.drawLine((int) robot.getX(), (int) robot.getY(), (int) destinationX, (int) destinationY);
        g.fillOval((int) destinationX - 4, (int) destinationY - 4, 8, 8);
    }
}
