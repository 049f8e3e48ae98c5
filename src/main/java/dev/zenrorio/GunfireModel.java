package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import robocode.AdvancedRobot;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Watches opponent shots (opponent energy drops) and builds a guess-factor
 * kernel model of where the opponent fires at us.
 *
 * <p>When the opponent fires, it records the opponent's position, geometry, and
 * our movement state. A wave then travels outward from the opponent; once it
 * breaks (reaches us) the model labels it with the guess factor we occupied at
 * that moment, weighted positive for a hit and mildly negative for a miss.
 *
 * <p>{@link #aimScore} queries the model at any (state, guess factor) so a
 * mover can rate how dangerous a factor is. {@link #inboundWave} exposes the
 * active wave so a surfing mover can dodge it.
 */
class GunfireModel implements Tick, DebugDraw, ShotReceiver, HitByBulletReceiver {

    /** Feature indices. */
    private static final int FEATURE_DISTANCE = 0;
    /**
     * Tangential velocity is in px/tick, so a difference of one scale unit (5) is one bandwidth
     * step.
     */
    private static final int FEATURE_TANGENTIAL_VELOCITY = 1;
    /**
     * Facing is the signed angle in radians between our heading and the direction away from the
     * opponent, in [-pi, pi).
     */
    private static final int FEATURE_FACING = 2;

    /** Scale each feature into a comparable range before taking distances. */
    private static final double DISTANCE_SCALE = 200.0;
    /**
     * Velocity is capped at 8 px/tick, so the tangential range of about 16 spans roughly three
     * scale units.
     */
    private static final double TANGENTIAL_VELOCITY_SCALE = 5.0;
    /**
     * The small scale makes facing the sharpest feature: a 0.1 rad difference equals 200 px of
     * distance.
     */
    private static final double FACING_SCALE = 0.1;

    /** Kernel bandwidth: how many "feature units" counts as a neighbor. */
    private static final double BANDWIDTH = 1.0;

    /** Most recent samples kept for queries. */
    private static final int SAMPLE_CAPACITY = 2000;

    /**
     * Per-sample recency decay. A sample N samples older than the newest is
     * weighted by DECAY^N, so an opponent's *current* habits dominate their
     * older ones instead of being swamped by a long history.
     */
    private static final double SAMPLE_RECENCY_DECAY = 0.995;

    /**
     * Gaussian bandwidth over guess factor. 0.15 lets several adjacent factors
     * score together.
     */
    private static final double GF_BANDWIDTH = 0.15;

    /**
     * Reward shaping: a hit means the wave's guess factor was right, so it
     * gets a strong positive example. A miss only mildly knocks down the
     * scored factor.
     */
    private static final double HIT_WEIGHT = 1.0;
    /**
     * Kept small beside HIT_WEIGHT so that ten misses at a factor cancel about one hit there.
     */
    private static final double MISS_WEIGHT = -0.1;
    /** A hit within this many ticks of a shot's break is credited to that wave. */
    private static final long HIT_MATCH_TICKS = 4;

    /**
     * How many ticks of self-history to tolerate when looking up our position
     * at a wave's fire or break tick.
     */
    private static final long POSE_TICK_WINDOW = 2;

    /**
     * Supplies the clock for break checks, hit timing and drawing.
     */
    private final AdvancedRobot robot;
    /**
     * Looks up our own recorded pose at a wave's fire and break ticks.
     */
    private final PositionTimeline timeline;

    /**
     * One training example: the feature vector of a recorded enemy wave and
     * the guess factor we occupied when that wave broke.
     *
     * @param features    the wave's fire features (see the FEATURE_* constants)
     * @param guessFactor where in the reachable arc we were when the wave broke
     * @param weight      signed reward — HIT_WEIGHT for a hit, MISS_WEIGHT
     *                    for a miss, used by {@link #aimScore}
     */
    private record Example(double[] features, double guessFactor, double weight) {}

    /**
     * A wave fired by the opponent.
     *
     * <p>{@code breakTick} is when the wave will physically break on us,
     * required for labelling.
     */
    private static final class Wave {
        /**
         * Fire and break ticks come from the shot event's clock and are compared against
         * robot.getTime().
         */
        long fireTick;
        /**
         * This is fireTick plus the rounded flight time, at least one tick, so the break is always
         * later than the fire.
         */
        long breakTick;
        double originX;        // opponent position when the wave fired
        double originY;
        /**
         * Radians from the opponent to us, in the same sin-for-x, cos-for-y frame used throughout.
         */
        double fireBearing;    // bearing from the opponent to us (the GF axis)
        double speed;
        double maxLateral;     // the GF0/GF1 magnitude
        double[] features;     // captured at fire time, stamped onto the example
    }

    /**
     * Static, so the examples survive across rounds against the same opponent; the list is oldest
     * first and capped at SAMPLE_CAPACITY.
     */
    private static final List<Example> examples = new ArrayList<>();

    /**
     * Opponent currently being modelled. Examples are keyed to this name so they
     * don't mix across opponents — a new name clears {@link #examples}.
     */
    private static String trainedOpponentName = null;
    /**
     * Waves are per instance and are dropped once labelled, whether or not they yield an example.
     */
    private final List<Wave> waves = new ArrayList<>();

    /**
     * Tick at which we were last hit by a bullet — the hit/miss signal for
     * the wave that broke then. {@code Long.MIN_VALUE} when no hit is pending.
     */
    private long lastHitTick = Long.MIN_VALUE;

    /**
     * Kept package-private; KurtBot builds this only in "surf" mode and shares the same instance
     * with MinimumRiskMover.
     */
    GunfireModel(AdvancedRobot robot, PositionTimeline timeline) {
        this.robot = robot;
        this.timeline = timeline;
    }

    /** The wave currently bearing down on us, for surfing. */
    record InboundWave(long fireTick, long breakTick,
                       double originX, double originY, double fireBearing,
                       double speed, double maxLateral, double[] features) {}

    /**
     * Records one wave per detected shot; the example is only produced later, when the wave
     * breaks.
     */
    @Override
    public void onOpponentShot(OpponentShotEvent shot) {
        // Score opponents separately: a new one resets the model. If the
        // opponent name is null treat it as the same trained opponent.
        if (shot.opponentName() != null && !shot.opponentName().equals(trainedOpponentName)) {
            // A new opponent name drops all stored examples, but waves already in flight are kept
            // and labelled into the fresh list.
            examples.clear();
            trainedOpponentName = shot.opponentName();
        }

        // The wave's origin is the opponent at fire time. Its features are this
        // shot's *state*, measured from there.
        Optional<LocationHistory.LocationHistoryRecord> selfOpt =
            timeline.absoluteSelf(shot.tick(), POSE_TICK_WINDOW);
        // With no self pose within two ticks of the shot, the shot is ignored and no wave is made.
        if (selfOpt.isEmpty()) return;

        var self = selfOpt.get();
        double dx = self.x - shot.opponentX();
        double dy = self.y - shot.opponentY();
        double distance = Math.hypot(dx, dy);
        // If we coincide with the origin, the bearing and lateral arc are undefined, so no wave is
        // made.
        if (distance < 1e-6) return;

        // The energy drop is clamped to the legal bullet power range of 0.1 to 3.0 before it is
        // turned into a speed.
        double power = Math.max(Rules.MIN_BULLET_POWER,
            Math.min(Rules.MAX_BULLET_POWER, shot.energyDrop()));
        double speed = Rules.getBulletSpeed(power);
        // For example, at 400 px with power 2 the speed is 14, giving round(28.57) = 29 ticks.
        long flightTicks = Math.max(1, Math.round(distance / speed));

        // The bearing the enemy shoots us along, and how fast we're
        // moving perpendicular to it.
        double bearingFromOpponentToUs = shot.bearingToUs();
        // Velocity is split into x and y as sin and cos of the heading, matching the frame of the
        // bearing.
        double vx = self.velocity * Math.sin(self.orientation);
        double vy = self.velocity * Math.cos(self.orientation);
        double tangential = MovementMath.perpendicularComponent(vx, vy, bearingFromOpponentToUs);
        // Adding pi turns the opponent-to-us bearing into the direction from us back toward the
        // opponent, so a facing of 0 means pointing at them.
        double facing = Utils.normalRelativeAngle(
            self.orientation - (bearingFromOpponentToUs + Math.PI));

        Wave wave = new Wave();
        wave.fireTick = shot.tick();
        wave.breakTick = shot.tick() + flightTicks;
        wave.originX = shot.opponentX();
        wave.originY = shot.opponentY();
        wave.fireBearing = bearingFromOpponentToUs;
        wave.speed = speed;
        // Rules.MAX_VELOCITY, 8, is our maximum speed. For example, at 400 px and speed 14 this is
        // 8 * 28.57, about 229 px.
        wave.maxLateral = MovementMath.maxLateral(distance, speed, Rules.MAX_VELOCITY);
        // The order of the features must match the FEATURE_* indices read by kernelWeights.
        wave.features = new double[] {distance, tangential, facing};
        waves.add(wave);
    }

    /**
     * Only the tick is stored, so a second hit before labelling overwrites the first.
     */
    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        // Remember when we were hit; labelBrokenWaves matches it to the wave
        // that broke around this tick.
        lastHitTick = robot.getTime();
    }

    @Override
    public void tick() {
        // Labelling runs once per turn, driven by KurtBot's Tick dispatch.
        labelBrokenWaves();
    }

    /**
     * Label every wave that has broken on us. A broken wave becomes a positive
     * training example iff it hit, a mild negative otherwise.
     */
    private void labelBrokenWaves() {
        long now = robot.getTime();
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            // A wave stays in the list until HIT_MATCH_TICKS past its break tick, so a hit that
            // lands late is in before it is labelled; inboundWave skips it from its break tick.
            if (now < wave.breakTick + HIT_MATCH_TICKS) continue;
            // The wave is removed before the pose lookup, so a wave with no pose at its break is
            // dropped unlabelled.
            it.remove();

            // Where we sat when the wave broke, for the guess factor.
            Optional<LocationHistory.LocationHistoryRecord> breakOpt =
                timeline.absoluteSelf(wave.breakTick, POSE_TICK_WINDOW);
            if (breakOpt.isEmpty()) continue;

            LocationHistory.LocationHistoryRecord atBreak = breakOpt.get();
            double guessFactor = MovementMath.guessFactor(
                wave.originX, wave.originY, atBreak.x, atBreak.y,
                wave.fireBearing, wave.maxLateral);

            // Credit the hit to this wave when one landed within a few ticks
            // of its break; otherwise it's a mild negative.
            boolean hit = lastHitTick != Long.MIN_VALUE
                    && Math.abs(wave.breakTick - lastHitTick) <= HIT_MATCH_TICKS;
            // Clearing the hit tick stops one hit from labelling several waves that break close
            // together.
            if (hit) lastHitTick = Long.MIN_VALUE;  // consume the hit

            examples.add(new Example(wave.features, guessFactor,
                    hit ? HIT_WEIGHT : MISS_WEIGHT));
            // Dropping the oldest example keeps the list in time order, which the recency walk in
            // kernelWeights depends on.
            if (examples.size() > SAMPLE_CAPACITY) examples.remove(0);
        }
    }

    /** The soonest-to-break wave still bearing down on us, if any. */
    Optional<InboundWave> inboundWave() {
        // The loop skips waves at or past their break tick, which are waiting to be labelled.
        long now = robot.getTime();
        Wave best = null;
        for (Wave wave : waves) {
            if (wave.breakTick <= now) continue;
            if (best == null || wave.breakTick < best.breakTick) best = wave;
        }
        if (best == null) return Optional.empty();
        // The features array is shared rather than copied.
        return Optional.of(new InboundWave(best.fireTick, best.breakTick,
            best.originX, best.originY, best.fireBearing, best.speed, best.maxLateral,
            best.features));
    }

    /**
     * Score a guess factor against the model at the given state. Higher is
     * more likely to be where the enemy fires. Returns 0 until there's data.
     */
    double aimScore(double[] features, double guessFactor) {
        // Feature weights are summed over every example; the guess-factor Gaussian has a peak of 1
        // at an exact match.
        if (examples.isEmpty()) return 0;
        double[] weights = kernelWeights(features);
        double score = 0;
        for (int k = 0; k < weights.length; k++) {
            Example ex = examples.get(k);
            // For example, a guess factor 0.15 away gives scaled = 1 and a factor of exp(-0.5),
            // about 0.61.
            double scaled = (guessFactor - ex.guessFactor()) / GF_BANDWIDTH;
            score += weights[k] * ex.weight() * Math.exp(-0.5 * scaled * scaled);
        }
        return score;
    }

    /**
     * Gaussian kernel weights over the feature distance, normalized to sum to 1.
     * Each weight also carries the recency decay (see {@link #SAMPLE_RECENCY_DECAY}).
     */
    private double[] kernelWeights(double[] query) {
        // Indices match examples, where index n-1 is the newest.
        int n = examples.size();
        double[] weights = new double[n];
        double sum = 0;
        // Walk newest-to-oldest so the decay multiplies cleanly.
        double recencyWeight = 1.0;
        for (int k = n - 1; k >= 0; k--) {
            double[] f = examples.get(k).features();
            double distSq = sq((query[FEATURE_DISTANCE] - f[FEATURE_DISTANCE]) / DISTANCE_SCALE)
                + sq((query[FEATURE_TANGENTIAL_VELOCITY] - f[FEATURE_TANGENTIAL_VELOCITY])
                    / TANGENTIAL_VELOCITY_SCALE)
                + sq(Utils.normalRelativeAngle(query[FEATURE_FACING] - f[FEATURE_FACING])
                    / FACING_SCALE);
            // The example just before the newest carries a recency weight of 0.995, and the one
            // 200 back carries about 0.37.
            weights[k] = recencyWeight * Math.exp(-distSq / (2 * BANDWIDTH * BANDWIDTH));
            sum += weights[k];
            recencyWeight *= SAMPLE_RECENCY_DECAY;
        }
        // If every weight underflows to 0, the weights are left unnormalized and the score becomes
        // 0.
        if (sum > 0) for (int k = 0; k < n; k++) weights[k] /= sum;
        return weights;
    }

    @Override
    public void draw(Graphics2D g) {
        Optional<InboundWave> wave = inboundWave();
        if (wave.isEmpty()) return;
        InboundWave w = wave.get();
        long now = robot.getTime();
        // Draw the wave as its current expanding circle.
        double radius = w.speed() * (now - w.fireTick());
        if (radius <= 0) return;
        g.setColor(new Color(120, 140, 255, 90));
        g.drawOval((int) (w.originX() - radius), (int) (w.originY() - radius),
            (int) (2 * radius), (int) (2 * radius));
        // And a line from origin along the firing bearing.
        g.setColor(new Color(120, 140, 255, 200));
        // A 400 px ray drawn along the firing bearing shows the guess factor 0 axis.
        g.drawLine((int) w.originX(), (int) w.originY(),
            (int) (w.originX() + 400 * Math.sin(w.fireBearing())),
            (int) (w.originY() + 400 * Math.cos(w.fireBearing())));
    }

    private static double sq(double v) { return v * v; }
}
