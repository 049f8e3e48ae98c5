package dev.zenrorio;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;

/**
 * Detects when the opponent fires by watching its scanned energy.
 * <p>
 * Between two scans, the opponent's energy drop is corrected for the bullet and ram damage we
 * dealt to them and for the energy they won back by hitting us with their bullets. A
 * remaining drop of at least 0.1 is reported to all {@link ShotReceiver}s as a shot.
 */
class OpponentShotDetector implements Tick, ScanReceiver, BulletHitReceiver, HitByBulletReceiver,
        HitRobotReceiver {
    /** Tolerance below the minimum bullet power of 0.1. */
    private static final double EPS = 1e-6;

    private final AdvancedRobot robot;
    private final ComponentRegistry registry;

    private int lastRound = -1;
    private String opponentName = null;

    /** Their energy at the last scan, or NaN before the first scan of the current opponent. */
    private double lastEnergy = Double.NaN;
    /** Our total bullet and ram damage to them since the last scan; not yet reflected in their scan. */
    private double ourDamage = 0;
    /** Their credit from landing their bullets on us, won back since the last scan. */
    private double theirCredit = 0;

    /** Set between onScannedRobot and tick; the actionable scan for this turn's tick. */
    private boolean hasScan = false;
    private long scanTick;
    private double scanEnergy;
    private double scanX;
    private double scanY;
    private double scanBearingToUs;

    OpponentShotDetector(AdvancedRobot robot, ComponentRegistry registry) {
        this.robot = robot;
        this.registry = registry;
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        if (event.isSentryRobot()) {
            return;
        }
        // A new round forgets the opponent so the first scan restarts the baseline instead of
        // comparing against last round's energy.
        if (robot.getRoundNum() != lastRound) {
            lastRound = robot.getRoundNum();
            opponentName = null;
        }
        // Switching opponents discards the baseline and pending corrections, which belong to the
        // previous target.
        if (!event.getName().equals(opponentName)) {
            opponentName = event.getName();
            lastEnergy = Double.NaN;
            ourDamage = 0;
            theirCredit = 0;
        }
        double absoluteBearing = robot.getHeadingRadians() + event.getBearingRadians();
        scanX = robot.getX() + event.getDistance() * Math.sin(absoluteBearing);
        scanY = robot.getY() + event.getDistance() * Math.cos(absoluteBearing);
        // Bearing from the opponent to us, in the same clockwise-from-north convention, hence
        // atan2(dx, dy) rather than atan2(dy, dx).
        scanBearingToUs = Math.atan2(robot.getX() - scanX, robot.getY() - scanY);
        scanTick = robot.getTime();
        scanEnergy = event.getEnergy();
        hasScan = true;
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        if (event.getName().equals(opponentName)) {
            // Damage we deal lowers their energy without them firing, so it is added back before
            // judging the drop.
            ourDamage += Rules.getBulletDamage(event.getBullet().getPower());
        }
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        if (event.getName().equals(opponentName)) {
            // A collision costs them ram damage without them firing, like our bullet damage.
            ourDamage += Rules.ROBOT_HIT_DAMAGE;
        }
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        if (event.getName().equals(opponentName)) {
            // Their hit bonus raises their energy, hiding part of a shot's cost, so it is added to
            // the drop.
            theirCredit += Rules.getBulletHitBonus(event.getPower());
        }
    }

    @Override
    public void tick() {
        if (!hasScan) {
            return;
        }
        // Each scan is consumed once; ticks without a fresh scan never report a shot.
        hasScan = false;

        if (Double.isNaN(lastEnergy)) {
            // Nothing to compare against yet; arm for the next turn.
            lastEnergy = scanEnergy;
            ourDamage = 0;
            theirCredit = 0;
            return;
        }

        // Example: 100 to 96 with 4 damage from us and 0 credit gives a drop of 0, so no shot is
        // reported.
        double energyDrop = lastEnergy - scanEnergy - ourDamage + theirCredit;
        // Baseline and corrections are reset together so the next comparison covers exactly one
        // scan interval.
        lastEnergy = scanEnergy;
        ourDamage = 0;
        theirCredit = 0;

        // Drops below the minimum bullet power, including negative ones, are not shots.
        if (energyDrop < Rules.MIN_BULLET_POWER - EPS) {
            return;
        }

        registry.dispatch(ShotReceiver.class, r -> r.onOpponentShot(
                new OpponentShotEvent(scanTick, opponentName, energyDrop, scanX, scanY, scanBearingToUs)));
    }
}
