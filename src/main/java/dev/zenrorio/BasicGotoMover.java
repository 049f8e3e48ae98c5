package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import robocode.AdvancedRobot;
import robocode.util.Utils;

/**
 * Basic pick-a-target-and-goto mover.
 * Picks a random coordinate in the battlefield that is at least
 * MIN_OPPONENT_DISTANCE away from the opponent (best-effort), moves
 * toward it, and picks a new one once it's reached.
 */
class BasicGotoMover implements Tick, DebugDraw {

    /** Stay this far from the battlefield walls when picking a target. */
    private static final double WALL_MARGIN = 60.0;

    /** Don't go closer than this to the opponent, if at all possible. */
    private static final double MIN_OPPONENT_DISTANCE = 200.0;

    /** Random-target attempts per new-target selection. */
    private static final int TARGET_ATTEMPTS = 20;

    /**
     * Held, not owned; the mover only issues set* commands each tick and never executes them
     * itself.
     */
    private AdvancedRobot robot;
    private PositionTimeline timeline;

    private boolean initialized = false;

    /** Current destination. */
    private double targetX;
    private double targetY;

    public BasicGotoMover(AdvancedRobot robot, PositionTimeline timeline) {
        this.robot = robot;
        this.timeline = timeline;
    }

    /**
     * Initiate the move to the given location. We'll need to turn
     * at least a bit and then move forward or backward from its
     * current location.
     */
    private void goTo(double targetX, double targetY) {
        double dx = targetX - this.robot.getX();
        double dy = targetY - this.robot.getY();
        // Robocode headings run clockwise from north, so atan2 takes (dx, dy) rather than (dy,
        // dx); a target due east gives pi/2.
        double targetHeading = Math.atan2(dx, dy);

        // turn is how much we'll need to turn to head there
        double turn = Utils.normalRelativeAngle(targetHeading - this.robot.getHeadingRadians());
        // Distance is recomputed every tick, so the setAhead below always replaces the previous
        // pending move instead of adding to it.
        double distance = Math.hypot(dx, dy);

        // dir is positive or negative, depending on which way we'll be going
        double dir = 1.0;

        // is the target more than a quarter turn away?
        if (Math.abs(turn) > (Math.PI / 2.0)) {
            // then turn the other way and drive backward
            turn = Utils.normalRelativeAngle(turn + Math.PI);
            // Reversing keeps every turn within a quarter turn: a target at 170 degrees becomes a
            // turn of -10 degrees while backing up.
            dir = -1.0;
        }

        Logger.getLogger(BasicGotoMover.class.getName()).log(Level.INFO, "goTo: targetX={0}, targetY={1}, turn={2}, distance={3}, direction={4}",
            new Object[]{targetX, targetY, Math.toDegrees(turn), distance, dir});

        this.robot.setTurnRightRadians(turn);
        // dir flips the sign of the move to match the reversed heading chosen above.
        this.robot.setAhead(dir * distance);
    }

    @Override
    public void tick() {
        // go to an initial point at wherever we started
        if (!this.initialized) {
            // On the first tick the target is our own spot, so distanceToGo is 0 and a real target
            // is picked right away.
            this.initialized = true;
            this.targetX = this.robot.getX();
            this.targetY = this.robot.getY();
        }

        // how far we are from wherever we're going?
        double dx = this.targetX - this.robot.getX();
        double dy = this.targetY - this.robot.getY();
        double distanceToGo = Math.hypot(dx, dy);

        // whenever we're close to a goal, pick a new destination
        if (distanceToGo < 100) {
            // The 100 px radius is wider than WALL_MARGIN, so a new target is chosen well before
            // the robot slows to reach the old one.
            pickNewTarget();
        }

        // continue going to the target
        goTo(this.targetX, this.targetY);
    }

    /**
     * Pick a random destination that's at least MIN_OPPONENT_DISTANCE
     * from the opponent's current location, if at all possible.
     */
    private void pickNewTarget() {
        double minX = WALL_MARGIN;
        // Math.max keeps the range non-empty on a field narrower than two margins; then min equals
        // max and every pick lands on the margin line.
        double maxX = Math.max(minX, this.robot.getBattleFieldWidth() - WALL_MARGIN);
        double minY = WALL_MARGIN;
        double maxY = Math.max(minY, this.robot.getBattleFieldHeight() - WALL_MARGIN);
        // With no opponent record, every candidate scores Double.MAX_VALUE and the first random
        // pick is accepted.
        Optional<LocationHistory.LocationHistoryRecord> opponent = this.timeline.absoluteOpponent(this.robot.getTime(), 0L);

        double bestX = this.robot.getX();
        double bestY = this.robot.getY();
        // Starts below any real distance so the first candidate always becomes the fallback.
        double bestDistance = -1.0;

        for (int i = 0; i < TARGET_ATTEMPTS; i++) {
            double x = minX + Math.random() * (maxX - minX);
            double y = minY + Math.random() * (maxY - minY);

            double opponentDistance = opponent
                .map(oppPos -> Math.hypot(x - oppPos.x, y - oppPos.y))
                .orElse(Double.MAX_VALUE);

            if (opponentDistance >= MIN_OPPONENT_DISTANCE) {
                // acceptable, go with it!
                bestX = x;
                bestY = y;
                // The first acceptable candidate wins; later ones are not compared.
                break;
            }

            if (opponentDistance > bestDistance) {
                // farthest so far, keep it as the best-effort fallback
                bestDistance = opponentDistance;
                bestX = x;
                bestY = y;
            }
        }

        // If no candidate cleared MIN_OPPONENT_DISTANCE, this is the farthest one tried, not our
        // current spot.
        this.targetX = bestX;
        this.targetY = bestY;
        Logger.getLogger(BasicGotoMover.class.getName()).log(Level.INFO, "new target: x={0}, y={1}", new Object[]{this.targetX, this.targetY});
    }

    @Override
    public void draw(Graphics2D g) {
        g.setColor(Color.RED);
        g.drawLine((int) this.robot.getX(), (int) this.robot.getY(), (int) this.targetX, (int) this.targetY);
    }
}
