package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The jobs that Robocode's control API can't show: KurtBot run by HostedKurtBot. */
class KurtBotTest {

    @AfterEach
    void unsetMovement() {
        // The property is global to the JVM, so it is cleared after each test before it can reach
        // another.
        System.clearProperty("kurtbot.movement");
    }

    private static HostedKurtBot hosted(String movement) {
        // Set before the bot is built, since its movement comes from this property.
        System.setProperty("kurtbot.movement", movement);
        return new HostedKurtBot();
    }

    /** Scans an opponent 250 px west of us that fires a shot of power 2 at tick 5. */
    private static HostedKurtBot shotAtTickFive(String movement) {
        HostedKurtBot bot = hosted(movement);
        // (150, 300) is 250 px west of us. Energy falls by 2 once, at tick 5, and then holds, so
        // there is exactly one shot.
        bot.events = b -> b.onScannedRobot(b.scan("shooter", 150, 300, b.time < 5 ? 100 : 98));
        return bot.runTurns(5);
    }

    @Test
    void surfRepicksItsDestinationOnceForEachDetectedShot() {
        HostedKurtBot surf = shotAtTickFive("surf");
        double[] before = {surf.ahead, surf.turn};
        // Tick 5 detects the shot and makes the wave; tick 6 dodges it.
        surf.runTurns(2);
        double[] dodge = {surf.ahead, surf.turn};
        // Joining both commands into one string compares them exactly, both at once.
        assertNotEquals(before[0] + "," + before[1], dodge[0] + "," + dodge[1]);
        surf.runTurns(1);
        // With no new shot, the chosen destination stays as it was.
        assertEquals(dodge[0] + "," + dodge[1], surf.ahead + "," + surf.turn);

        HostedKurtBot plain = shotAtTickFive("minimum-risk");
        before = new double[] {plain.ahead, plain.turn};
        plain.runTurns(2);
        // Minimum-risk movement does not react to the shot over the same turns.
        assertEquals(before[0] + "," + before[1], plain.ahead + "," + plain.turn);
    }

    private static BufferedImage paint(KurtBot bot) {
        // ARGB leaves unpainted pixels at alpha 0, which drawn() uses to tell paint from
        // background.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        bot.onPaint(g);
        g.dispose();
        return image;
    }

    /** Whether a pixel of the color's RGB, at any alpha, lies within radius of (x, y). */
    private static boolean drawn(BufferedImage image, Color color, double x, double y, double radius) {
        for (int px = 0; px < image.getWidth(); px++) {
            for (int py = 0; py < image.getHeight(); py++) {
                // Alpha is masked off so translucent overlays still match. The alpha test keeps
                // blank pixels from matching black.
                if ((image.getRGB(px, py) & 0xffffff) == (color.getRGB() & 0xffffff)
                        && (image.getRGB(px, py) >>> 24) > 0 && Math.hypot(px - x, py - y) <= radius) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void paintDrawsEveryOverlay() {
        HostedKurtBot bot = hosted("surf");
        // The opponent strafes north, 250 px west of us, and fires at tick 5 from (150, 320).
        bot.events = b -> b.onScannedRobot(b.scan("strafer", 150, 300 + 4 * b.time, b.time < 5 ? 100 : 98));
        // Nine turns: the shot at tick 5 came from (150, 300 + 4 * 5) = (150, 320).
        BufferedImage early = paint(bot.runTurns(9));

        assertTrue(drawn(early, new Color(120, 140, 255), 150, 320, 400), "wave");
        assertTrue(drawn(early, Color.ORANGE, 150, 320, 4), "shot marker");
        assertTrue(drawn(early, Color.WHITE, 150, 320, 40), "shot marker text");
        assertTrue(drawn(early, Color.ORANGE, 400, 300, 2), "destination line");
        assertTrue(drawn(early, Color.CYAN, 150, 320, 20), "opponent path");
        // 50 ticks back is clamped to the first scan, at tick 1: (150, 304).
        assertTrue(drawn(early, Color.MAGENTA, 150, 304, 6), "opponent 50 ticks back");
        assertTrue(!drawn(early, Color.YELLOW, 400, 300, 400), "no aim before the gun has learned");

        // By then predictions are labelled and the gun has learned.
        BufferedImage late = paint(bot.runTurns(30));
        assertTrue(drawn(late, Color.YELLOW, 400, 300, 250), "direct bearing");
        assertTrue(drawn(late, Color.WHITE, 400, 300, 100), "aim ray");
    }
}
