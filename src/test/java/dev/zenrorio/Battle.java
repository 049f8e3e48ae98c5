/*
 * Runs one in-process Robocode battle per call and collects what the tests inspect. run sets or
 * clears the JVM-wide kurtbot.movement property, reuses one engine across calls, and registers the
 * new Battle as listener only while runBattle runs. During the battle, each turn end appends
 * KurtBot's output to console and passes the snapshot to the caller's callback. Completion stores
 * KurtBot's results, and errors are appended to console. kurtBot and opponent read robot indexes 0
 * and 1, the order of the selection string, in which KURTBOT comes first.
 */
package dev.zenrorio;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.function.Consumer;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Test helper: one in-process battle of KurtBot against a sample robot on 800x600, in the
 * Robocode home that the build lays out under target/, keeping KurtBot's console text and the
 * results.
 */
final class Battle extends BattleAdaptor {
    /**
     * The battle test expects this exact string, asterisk included, as the team leader name in the
     * results.
     */
    static final String KURTBOT = "dev.zenrorio.KurtBot*";
    /**
     * Created on the first run and shared by every later run in the same JVM.
     */
    private static RobocodeEngine engine;

    final StringBuilder console = new StringBuilder();
    BattleResults kurtBotResults;
    private final Consumer<ITurnSnapshot> onTurn;

    private Battle(Consumer<ITurnSnapshot> onTurn) {
        this.onTurn = onTurn;
    }

    /** Runs the battle with kurtbot.movement set to movement (null: unset). */
    static Battle run(String movement, String opponent, int rounds, Consumer<ITurnSnapshot> onTurn) {
        // Loads the time-zone rules here, not in the robot's thread (see the robocode notes).
        ZonedDateTime.now();
        // The property is JVM-wide and outlives each call, so a null movement must clear any value
        // left by an earlier battle.
        if (movement == null) {
            System.clearProperty("kurtbot.movement");
        } else {
            System.setProperty("kurtbot.movement", movement);
        }
        // Only the first call pays for loading the Robocode home under target/robocode.
        if (engine == null) {
            engine = new RobocodeEngine(new File("target/robocode"));
        }
        Battle battle = new Battle(onTurn);
        // The listener is added to the shared engine, so it must come off again in the finally
        // below, or later battles would keep reporting to this object.
        engine.addBattleListener(battle);
        try {
            // With true, runBattle waits for the battle to end, so console and kurtBotResults are
            // filled by the time run returns.
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                    engine.getLocalRepository(KURTBOT + "," + opponent)), true);
        } finally {
            engine.removeBattleListener(battle);
        }
        return battle;
    }

    static Battle run(String movement, String opponent, int rounds) {
        return run(movement, opponent, rounds, turn -> { });
    }

    static IRobotSnapshot kurtBot(ITurnSnapshot turn) {
        return turn.getRobots()[0];
    }

    static IRobotSnapshot opponent(ITurnSnapshot turn) {
        return turn.getRobots()[1];
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        // Each turn adds that turn's output, which builds the whole log in order. The radar test
        // also relies on reading one turn's text at a time.
        console.append(kurtBot(event.getTurnSnapshot()).getOutputStreamSnapshot());
        onTurn.accept(event.getTurnSnapshot());
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        // Indexed results follow robot order, so index 0 is KurtBot, as in kurtBot().
        kurtBotResults = event.getIndexedResults()[0];
    }

    @Override
    public void onBattleError(BattleErrorEvent event) {
        console.append("BATTLE ERROR: ").append(event.getError()).append('\n');
    }

    int count(String text) {
        int n = 0;
        // The search restarts one character after each match, so overlapping matches count too:
        // "aa" occurs twice in "aaa".
        for (int i = console.indexOf(text); i >= 0; i = console.indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }
}
