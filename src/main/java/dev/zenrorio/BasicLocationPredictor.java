package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Predicts the opponent's lateral movement from past examples.
 * Each example pairs the features seen when a virtual shot would be
 * fired:
 *  - index 0 distance
 *  - index 1 tangential velocity to us
 *  - index 2 enemy facing to us
 * with the opponent's movement perpendicular to the shot bearing by
 * the time the bullet would have arrived. Examples are weighted with
 * a kernel by feature similarity and recency, and the densest
 * lateral corridor of a weighted histogram gives the aim.
 */
class BasicLocationPredictor implements Tick, DebugDraw, ScanReceiver {

    /** Bullet power assumed for predictions and used when firing. */
    static final double FIRE_POWER = 1.0;

    /** Half width (px) of the lateral corridor a shot is judged to cover. */
    private static final double CORRIDOR_HALF_WIDTH = 20.0;

    /** Indices into the features array. */
    private static final int FEATURE_DISTANCE = 0;
    private static final int FEATURE_TANGENTIAL_VELOCITY = 1;
    private static final int FEATURE_OPPONENT_FACING = 2;

    /** Typical scales of the features.
     *  These are used to normalize the features so they can be
     *  compared with each other.
     */
    private static final double DISTANCE_SCALE = 200.0;
    private static final double TANGENTIAL_VELOCITY_SCALE = 5.0;
    /**
     * Small scale makes facing dominate the kernel: a 0.1 rad difference weighs as much as 200 px
     * of distance.
     */
    private static final double OPPONENT_FACING_SCALE = 0.1;

    /** Kernel bandwidth, in scaled feature units. */
    private static final double BANDWIDTH = 1.0;

    /** Maximum number of examples kept; the oldest are dropped first. */
    private static final int SAMPLE_CAPACITY = 2000;

    /** Decay factor for the weight of any sample, going one
     * example older. */
    private static final double SAMPLE_RECENCY_DECAY = 0.995;

    /** Tolerance (ticks) when looking up the opponent's position
     * at a prediction's arrival tick. */
    private static final long LABEL_TICK_WINDOW = 3;

    /** Histogram bin width (px of lateral movement). */
    private static final double HISTOGRAM_BIN = 3.0;

    /** The half angle (radians) of the drawn fan around the latest
     * bearing from self to the opponent's position.
     */
    private static final double FAN_HALF_SPAN = 0.4;
    private static final int FAN_SLICES = 60;

    /** The distance (px) from self where the fan visualization starts. */
    private static final double FAN_INNER_RADIUS = 40.0;

    /** Maximum radius of the fan, so it stays in view when the
     * opponent is far away. */
    private static final double FAN_OUTER_RADIUS_MAX = 400.0;

    private final AdvancedRobot robot;
    private final PositionTimeline timeline;

    /** Example containing the opponent features, at the time of fire,
     * along with the later, computed opponent perpendicular movement.
     */
    private record Example(double[] features, double lateral) { }

    /** A prediction waiting for its arrival tick to be labelled. */
    @SuppressWarnings("ClassCanBeRecord")
    private static final class PendingPrediction {
        /** Tick when the bullet would arrive. */
        long arrivalTick;
        /** Opponent position at prediction time. */
        double oppX, oppY;
        /** Bearing to the opponent at prediction time. */
        double bearing;
        /** Distance, tangential velocity and facing of the enemy at prediction time. */
        double[] features;
    }

    /** Accumulated examples, shared across rounds. */
    private static final List<Example> examples = new ArrayList<>();
    /** Which opponent the examples were trained against. Examples clear
     * when the opponent changes.
     */
    private static String trainedOpponentName;

    /** Predictions waiting for their arrival tick. */
    private final List<PendingPrediction> pending = new ArrayList<>();

    /** Latest opponent record, and the features derived from it. */
    private LocationHistory.LocationHistoryRecord latestOpponent;
    private double latestTangentialVelocity;
    private double latestFacing;

    public BasicLocationPredictor(AdvancedRobot robot, PositionTimeline timeline) {
        this.robot = robot;
        this.timeline = timeline;
    }

    record AimSolution(double bearing, double hitProbability) { }

    @Override
    public void tick() {
        // turn predictions whose arrival tick has passed into examples
        labelReadyPredictions();

        var opponentPositionOpt = this.timeline.absoluteOpponent(this.robot.getTime(), 0L);
        if (opponentPositionOpt.isEmpty()) {
            return;
        }

        var opponentPosition = opponentPositionOpt.get();

        // Identity check: the timeline returns the same record object until a new scan arrives, so
        // one scan yields at most one prediction.
        if (opponentPosition == this.latestOpponent) {
            // no new data from the location events
            return;
        }

        // get our own current position
        var selfX = this.robot.getX();
        var selfY = this.robot.getY();

        // bearing and distance to the opponent
        var bearing = Math.atan2(opponentPosition.x - selfX, opponentPosition.y - selfY);
        var distance = Math.hypot(opponentPosition.x - selfX, opponentPosition.y - selfY);

        // The first record only seeds latestOpponent; velocity needs two records, so no prediction
        // is made from it.
        if (this.latestOpponent != null) {
            // the gap is normally one tick, but can be larger if scans were missed
            var ticks = Math.max(1L, opponentPosition.tick - this.latestOpponent.tick);

            // record the new value, as of tick gap
            this.latestTangentialVelocity = MovementMath.tangentialVelocity(
                this.latestOpponent.x,
                this.latestOpponent.y,
                opponentPosition.x,
                opponentPosition.y,
                bearing,
                ticks
            );

            // direction our enemy is facing relative to us
            this.latestFacing = Utils.normalRelativeAngle(opponentPosition.orientation - (bearing + Math.PI));

            // make/record the example prediction
            var prediction = new PendingPrediction();
            prediction.oppX = opponentPosition.x;
            prediction.oppY = opponentPosition.y;
            prediction.bearing = bearing;
            prediction.features = new double[] { distance, this.latestTangentialVelocity, this.latestFacing };
            // Arrival uses flight time at FIRE_POWER; at 400 px and a bullet speed of 17 this is
            // 24 ticks ahead.
            prediction.arrivalTick = this.robot.getTime() + Math.round(distance / Rules.getBulletSpeed(FIRE_POWER));
            this.pending.add(prediction);
        }

        this.latestOpponent = opponentPosition;
    }

    /** Resolve each pending prediction whose arrival tick has come,
     * adding an example when the history has a record for that tick.
     */
    private void labelReadyPredictions() {
        var now = this.robot.getTime();
        var it = this.pending.iterator();

        while (it.hasNext()) {
            var prediction = it.next();
            if (now < prediction.arrivalTick) {
                continue; // not arrived yet
            }

            // Removed even when no label is found, so each prediction is tried only once.
            it.remove();

            // the opponent's location at the moment the bullet would arrive
            var arrivalOpt = this.timeline.absoluteOpponent(prediction.arrivalTick, LABEL_TICK_WINDOW);

            if (arrivalOpt.isEmpty()) {
                continue; // no data; no label? no example!
            }

            var arrival = arrivalOpt.get();
            var dx = arrival.x - prediction.oppX;
            var dy = arrival.y - prediction.oppY;

            // movement perpendicular to the bearing at prediction time
            var lateral = MovementMath.perpendicularComponent(dx, dy, prediction.bearing);
            examples.add(new Example(prediction.features, lateral));

            if (examples.size() > SAMPLE_CAPACITY) {
                // Removing index 0 shifts the list, keeping index order equal to age, which
                // kernelWeights relies on for recency.
                examples.remove(0); // drop the oldest example
            }
        }
    }

    /**
     * Return the aim bearing based on the current examples, and the weight
     * mass of the chosen corridor.
     */
    Optional<AimSolution> bestFireBearing() {
        if (this.examples.isEmpty() || this.latestOpponent == null) {
            return Optional.empty();
        }

        var selfX = this.robot.getX();
        var selfY = this.robot.getY();
        var bearing = Math.atan2(this.latestOpponent.x - selfX, this.latestOpponent.y - selfY);
        var distance = Math.hypot(this.latestOpponent.x - selfX, this.latestOpponent.y - selfY);

        // weight samples by how closely their features look like right now
        var weights = kernelWeights(featuresFor(distance));
        // figure out the most likely lateral corridor
        var corridor = bestCorridor(weights);

        // the lateral offset (px) to aim our shot at
        var targetLateralOffset = corridor[0];

        // turn the lateral offset at our distance into an angle off the bearing
        var fireBearing = bearing + Math.atan2(targetLateralOffset, Math.max(1e-9, distance));

        return Optional.of(new AimSolution(fireBearing, corridor[1]));
    }

    /** The features, in the order of the FEATURE_* constants. */
    private double[] featuresFor(double distance) {
        return new double[] {
            distance,
            this.latestTangentialVelocity,
            this.latestFacing
        };
    }

    /** Normalized Gaussian kernel weight of each example for the query
     * features, decayed by the example's age. */
    private double[] kernelWeights(double[] features) {
        var output = new double[this.examples.size()];
        var totalWeight = 0.0;
        var recency = 1.0;

        // Walks from newest to oldest so recency decays with age; the newest example gets full
        // weight.
        for (var i = this.examples.size() - 1; i >= 0; i--) {
            var example = this.examples.get(i);
            var featureExample = example.features();

            var distanceSquared = square((features[FEATURE_DISTANCE] - featureExample[FEATURE_DISTANCE]) / DISTANCE_SCALE)
                + square((features[FEATURE_TANGENTIAL_VELOCITY] - featureExample[FEATURE_TANGENTIAL_VELOCITY]) / TANGENTIAL_VELOCITY_SCALE)
                + square(Utils.normalRelativeAngle(features[FEATURE_OPPONENT_FACING] - featureExample[FEATURE_OPPONENT_FACING]) / OPPONENT_FACING_SCALE);

            output[i] = recency * Math.exp(-distanceSquared / (2.0 * square(BANDWIDTH)));

            totalWeight += output[i];
            recency *= SAMPLE_RECENCY_DECAY;
        }

        // If every weight underflowed to zero, the raw zeros are returned and the histogram stays
        // empty.
        if (totalWeight > 0.0) {
            for (var i = 0; i < output.length; i++) {
                output[i] /= totalWeight;
            }
        }

        return output;
    }

    /** Find the lateral corridor with the most weight; returns its center and mass. */
    private double[] bestCorridor(double[] weights) {
        var lo = Double.POSITIVE_INFINITY;
        var hi = Double.NEGATIVE_INFINITY;

        for (var example : this.examples) {
            lo = Math.min(lo, example.lateral());
            hi = Math.max(hi, example.lateral());
        }

        lo -= CORRIDOR_HALF_WIDTH;
        hi += CORRIDOR_HALF_WIDTH;

        // The extra bin and the padding by CORRIDOR_HALF_WIDTH let a full window fit around the
        // extreme laterals.
        var bins = (int) Math.ceil((hi - lo) / HISTOGRAM_BIN) + 1;
        var histogram = new double[bins];

        for (var i = 0; i < weights.length; i++) {
            var bin = (int) Math.floor((this.examples.get(i).lateral() - lo) / HISTOGRAM_BIN);
            if (bin < 0 || bin >= bins) {
                continue;
            }

            histogram[bin] += weights[i];
        }

        // With 20 px half width and 3 px bins this is 7 bins each side, a 15-bin window of 45 px.
        var width = (int) Math.ceil(CORRIDOR_HALF_WIDTH / HISTOGRAM_BIN);

        // sliding window; the center where the sum of bins is greatest is the best target
        var bestMass = -1.0;
        var bestCenter = width;

        // Only centers whose whole window fits inside the histogram are tried; on ties the lowest
        // center wins.
        for (var center = width; center <= bins - 1 - width; center++) {
            var mass = 0.0;
            for (var bin = center - width; bin <= center + width; bin++) {
                mass += histogram[bin];
            }

            if (mass > bestMass) {
                bestMass = mass;
                bestCenter = center;
            }
        }

        return new double[] {
            lo + bestCenter * HISTOGRAM_BIN,
            Math.max(0.0, bestMass)
        };
    }

    /** Total weight of the examples within the corridor around the given
     * lateral offset. */
    private double massAt(double[] weights, double targetLateral) {
        var mass = 0.0;
        for (var i = 0; i < weights.length; i++) {
            if (Math.abs(this.examples.get(i).lateral() - targetLateral) <= CORRIDOR_HALF_WIDTH) {
                mass += weights[i];
            }
        }

        return mass;
    }

    @Override
    public void draw(Graphics2D g) {
        if (this.examples.isEmpty() || this.latestOpponent == null) {
            return;
        }

        var selfX = this.robot.getX();
        var selfY = this.robot.getY();
        var bearing = Math.atan2(this.latestOpponent.x - selfX, this.latestOpponent.y - selfY);
        var distance = Math.hypot(this.latestOpponent.x - selfX, this.latestOpponent.y - selfY);

        // offset, and corresponding mass for each slice of the fan
        var weights = kernelWeights(featuresFor(distance));
        var lateralOffsets = new double[FAN_SLICES];
        var masses = new double[FAN_SLICES];
        var maxMass = 0.0;

        for (var i = 0; i < FAN_SLICES; i++) {
            // The extra FAN_HALF_SPAN / FAN_SLICES shifts the sample point half a slice in, to
            // each slice's middle.
            lateralOffsets[i] = distance * Math.tan(sliceOffset(i) + FAN_HALF_SPAN / FAN_SLICES);
            masses[i] = massAt(weights, lateralOffsets[i]);
            maxMass = Math.max(maxMass, masses[i]);
        }

        if (maxMass <= 0.0) {
            return;
        }

        var inR = FAN_INNER_RADIUS;
        // Keeps the fan at least CORRIDOR_HALF_WIDTH deep even when the opponent is very close.
        var outR = Math.max(inR + CORRIDOR_HALF_WIDTH, Math.min(distance, FAN_OUTER_RADIUS_MAX));

        // draw each slice as a quad between the inner and outer radius, colored by its relative mass
        for (var i = 0; i < FAN_SLICES; i++) {
            var a0 = bearing + sliceOffset(i);
            var a1 = bearing + sliceOffset(i + 1);
            var xs = new int[] {
                (int) (selfX + inR * Math.sin(a0)),
                (int) (selfX + outR * Math.sin(a0)),
                (int) (selfX + outR * Math.sin(a1)),
                (int) (selfX + inR * Math.sin(a1))
            };

            var ys = new int[] {
                (int) (selfY + inR * Math.cos(a0)),
                (int) (selfY + outR * Math.cos(a0)),
                (int) (selfY + outR * Math.cos(a1)),
                (int) (selfY + inR * Math.cos(a1))
            };

            g.setColor(scoreColor(masses[i] / maxMass));
            g.fillPolygon(xs, ys, 4);
        }

        // where the predictor says to shoot
        var targetBearing = this.bestFireBearing().map(AimSolution::bearing).orElse(bearing);

        // aimed bearing in white, direct bearing in yellow
        drawRay(g, Color.WHITE, selfX, selfY, targetBearing, outR);
        drawRay(g, Color.YELLOW, selfX, selfY, bearing, outR);
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        // opponent changed: the learned examples no longer apply
        if (!event.getName().equals(trainedOpponentName)) {
            // Clearing the shared static list affects every instance; pending predictions still
            // made for the old opponent may add examples afterwards.
            this.examples.clear();
            trainedOpponentName = event.getName();
        }
    }

    /** Angle offset from the bearing to the start of the given fan slice. */
    private static double sliceOffset(int slice) {
        return -FAN_HALF_SPAN + 2.0 * FAN_HALF_SPAN * slice / FAN_SLICES;
    }

    private static void drawRay(Graphics2D g, Color color, double x, double y, double angle, double length) {
        g.setColor(color);
        g.drawLine((int) x, (int) y, (int) (x + length * Math.sin(angle)), (int) (y + length * Math.cos(angle)));
    }

    /** From red to green as the score rises, with rising alpha to match. */
    private static Color scoreColor(double normalizedScore) {
        double clamped = Math.max(0.0, Math.min(1.0, normalizedScore));
        Color base = Color.getHSBColor(0.33f * (float) clamped, 1.0f, 1.0f);
        // Alpha runs from 60 at score 0 to 220 at score 1.
        int alpha = 60 + (int) (160 * clamped);
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    private static double square(double v) {
        return v * v;
    }
}
