package dev.zenrorio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import robocode.AdvancedRobot;

/**
 * Visualizes a detected opponent shot: a dot at the shooter, a line pointing toward us
 * and the spent energy as text. It also logs each detected shot.
 */
class ShotMarkerDrawer implements ShotReceiver, DebugDraw, Tick {
    /** How long the marker stays on screen, in ticks. */
    private static final long LINGER_TICKS = 40;
    /** Length of the bearing line drawn toward us, in pixels. */
    private static final int ARROW_LENGTH = 60;

    private final AdvancedRobot robot;

    private boolean active = false;
    private long shotTick;
    private double shotX, shotY;
    private double bearingToUs;
    private double energyDrop;

    ShotMarkerDrawer(AdvancedRobot robot) {
        this.robot = robot;
    }

    @Override
    public void onOpponentShot(OpponentShotEvent event) {
        // A later shot replaces the shown marker; only the newest is drawn.
        active = true;
        shotTick = event.tick();
        shotX = event.opponentX();
        shotY = event.opponentY();
        bearingToUs = event.bearingToUs();
        energyDrop = event.energyDrop();
        Logger.getLogger(ShotMarkerDrawer.class.getName()).log(Level.INFO,
                "opponent shot: tick={0}, energyDrop={1}, opponent={2}",
                new Object[]{event.tick(), event.energyDrop(), event.opponentName()});
    }

    @Override
    public void tick() {
        // Expiry is measured from the shot's scan tick, so the marker shows for LINGER_TICKS ticks
        // after that scan.
        if (active && robot.getTime() - shotTick > LINGER_TICKS) {
            active = false;
        }
    }

    @Override
    public void draw(Graphics2D g) {
        if (!active) {
            return;
        }
        g.setColor(Color.ORANGE);
        g.fillOval((int) shotX - 4, (int) shotY - 4, 8, 8);
        // bearingToUs is clockwise from north, so sin gives x and cos gives y, pointing the line
        // at our position at shot time.
        double tipX = shotX + ARROW_LENGTH * Math.sin(bearingToUs);
        double tipY = shotY + ARROW_LENGTH * Math.cos(bearingToUs);
        g.drawLine((int) shotX, (int) shotY, (int) tipX, (int) tipY);
        g.setColor(Color.WHITE);
        g.drawString(String.format("shot %.1f", energyDrop), (int) shotX + 6, (int) shotY - 6);
    }
}
