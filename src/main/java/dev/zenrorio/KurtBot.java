package dev.zenrorio;

import java.awt.Graphics2D;
import java.util.function.Consumer;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;

/**
 * KurtBot is an orchestrator that:
 * - Owns a registry of components
 * - Forwards AdvancedRobot callbacks by type to subscribed components
 * - Drives the tick loop
 */
public class KurtBot extends AdvancedRobot {

    /**
     * Printed at the start of run() to identify the build.
     */
    final long VERS_INCREMENT = 2;          // build number printed at start of each round

    /**
     * Lifecycle and dispatch for KurtBot's components.
     */
    private final ComponentRegistry registry = new ComponentRegistry();

    // Sensor fusion over the self and opponent histories. Components read
    // their current/predicted state through this (see PositionTimeline).
    private final PositionTimeline timeline;

    /** Compose a component into the bot. */
    private void register(RobotComponent component) {
        registry.register(component);
    }

    /** Dispatch an event to all components subscribed to type T. */
    private <T> void dispatch(Class<T> type, Consumer<T> handler) {
        registry.dispatch(type, handler);
    }

    /** The fused position timeline, for components that need it after construction. */
    PositionTimeline timeline() {
        return timeline;
    }

    /**
     * Robot constructor.
     */
    public KurtBot() {
        super();

        // Construct sensors.
        SelfLocationHistory selfHistory = new SelfLocationHistory(this, 100);
        // Both histories keep 100 ticks, which bounds how far back timeline lookups can reach.
        OpponentLocationHistory opponentHistory = new OpponentLocationHistory(this, 100);
        timeline = new PositionTimeline(selfHistory, opponentHistory);

        // Compose the active components.
        register(new LockOnRadarScanner(this));
        register(selfHistory);
        register(opponentHistory);
        // When the property is unset or unknown, the default MinimumRiskMover runs without a
        // GunfireModel.
        String movement = System.getProperty("kurtbot.movement");
        if ("wander".equals(movement)) {
            register(new BasicGotoMover(this, timeline));
        } else if ("surf".equals(movement)) {
            GunfireModel gunfireModel = new GunfireModel(this, timeline);
            // The model has to be registered so that it receives tick, shot and hit events; the
            // mover only queries it.
            register(gunfireModel);
            register(new MinimumRiskMover(this, timeline, gunfireModel));
        } else {
            register(new MinimumRiskMover(this, timeline));
        }
        // The shot detector gets the registry so it can dispatch OpponentShotEvent to ShotReceiver
        // components.
        register(new OpponentShotDetector(this, registry));
        // Logs and marks each detected shot.
        register(new ShotMarkerDrawer(this));

        // Predicted location is consumed by the predictive gunner, which is
        // registered unconditionally.
        BasicLocationPredictor locationPredictor = new BasicLocationPredictor(this, timeline);
        register(locationPredictor);
        register(new BasicGunner(this, locationPredictor));

        // Render the recent opponent history over the battlefield.
        register(new RobotHistoryDrawer(opponentHistory, 50));
    }

    /**
     * Framework hook: configure independent turret movement, then run every
     * Tick component and execute() once per turn, forever.
     */
    public void run() {
        // These three settings decouple the radar, gun and body turns, so each component's set*
        // calls do not fight each other.
        setAdjustRadarForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustGunForRobotTurn(true);

        System.out.println("Started build " + VERS_INCREMENT + " on round " + getRoundNum());

        // Top-level control structure
        while (true) {
            // Call action functions. Each component can do or register during tick()
            dispatch(Tick.class, Tick::tick);
            // execute() ends the turn; the components only queue set* actions during tick().
            execute();
        }
    }

    // =====================================================================
    // AdvancedRobot callbacks — override and forward to component registry
    // Uses registry.dispatch to broadcast the effect on all affected components
    // =====================================================================

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        super.onScannedRobot(event);
        dispatch(ScanReceiver.class, r -> r.onScannedRobot(event));
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        super.onBulletHit(event);
        dispatch(BulletHitReceiver.class, r -> r.onBulletHit(event));
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        dispatch(HitByBulletReceiver.class, r -> r.onHitByBullet(event));
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        super.onHitRobot(event);
        dispatch(HitRobotReceiver.class, r -> r.onHitRobot(event));
    }

    @Override
    public void onPaint(Graphics2D g) {
        super.onPaint(g);
        // Debug overlays opt in via DebugDraw; nothing else listens.
        dispatch(DebugDraw.class, d -> d.draw(g));
    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) {
        dispatch(RoundEndReceiver.class, r -> r.onRoundEnded(e));
    }

}
