package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MinimumRiskMoverTest {

    @Test
    void candidatesNearTheWallsAreRejectedAndThenItHeadsForTheCenter() {
        HostedKurtBot bot = new HostedKurtBot();
        // A 120 px field: every spot 70 px or more away is within 40 px of a wall.
        bot.width = 120;
        bot.height = 120;
        bot.x = 40;
        bot.y = 40;
        // An empty history stands for both us and the opponent, so no opponent adds risk.
        LocationHistory nobody = new LocationHistory(bot, 1);
        new MinimumRiskMover(bot, new PositionTimeline(nobody, nobody)).tick();

        // The centre (60, 60) is (20, 20) from us: about 28.28 px away, heading PI/4 (north-east,
        // y grows north).
        assertEquals(Math.hypot(20, 20), bot.ahead, 1e-9);
        assertEquals(Math.PI / 4, bot.turn, 1e-9);
    }
}
