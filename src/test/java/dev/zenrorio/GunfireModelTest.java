/*
 * Tests GunfireModel's handling of opponent shots at us, with a HostedKurtBot whose clock the test
 * advances by hand. ticksUntil steps the time one tick at a time and ticks the self history before
 * the model, so each model tick sees our position for that tick. Waves come from onOpponentShot. A
 * hit reported up to four ticks before a wave breaks, or three ticks after, must give the wave's
 * features a positive score. A hit five ticks early, from an opponent with no earlier examples,
 * must give a negative one.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.HitByBulletEvent;

class GunfireModelTest {
    private final HostedKurtBot bot = new HostedKurtBot();
    private final SelfLocationHistory self = new SelfLocationHistory(bot, 100);
    private final GunfireModel model = new GunfireModel(bot, new PositionTimeline(self, new LocationHistory(bot, 1)));

    /**
     * Records our position at tick 0, before any wave exists.
     */
    GunfireModelTest() {
        self.tick();
    }

    private void ticksUntil(long time) {
        while (bot.time < time) {
            bot.time++;
            self.tick();
            model.tick();
        }
    }

    /** A shot of power 3 from 200 px north of us: it breaks 18 ticks later. */
    private GunfireModel.InboundWave shotFromTheNorth(String opponent) {
        // Power 3 moves 20 - 3 * 3 = 11 px a tick under Robocode's bullet speed rule, and (400,
        // 500) is 200 px from our default (400, 300).
        model.onOpponentShot(new OpponentShotEvent(bot.time, opponent, 3, 400, 500, Math.PI));
        return model.inboundWave().orElseThrow();
    }

    /** Our spot's score after a wave whose hit lands ticksBeforeBreak early (late if negative). */
    private double scoreAfterHit(String opponent, long ticksBeforeBreak) {
        GunfireModel.InboundWave wave = shotFromTheNorth(opponent);
        // ticksBeforeBreak is subtracted, so a negative value places the hit after the break: -3
        // means three ticks late.
        ticksUntil(wave.breakTick() - ticksBeforeBreak);
        // The bullet's owner is the same opponent name the wave's shot carries.
        model.onHitByBullet(new HitByBulletEvent(0, new Bullet(0, 0, 0, 3, opponent, "us", false, 1)));
        // Running four ticks past the break gives the model time beyond the latest hit tested,
        // which comes three ticks late.
        ticksUntil(wave.breakTick() + 4);
        return model.aimScore(wave.features(), 0);
    }

    @Test
    void aHitWithinFourTicksOfTheBreakLabelsItAndANewOpponentStartsOver() {
        // The clock keeps running between calls, so each case makes its wave at a later tick on
        // the same model.
        assertTrue(scoreAfterHit("late gunner", -3) > 0);
        assertTrue(scoreAfterHit("gunner", 4) > 0);
        // Had the examples of "gunner" stayed, its hit would outweigh this miss.
        assertTrue(scoreAfterHit("other gunner", 5) < 0);
    }

    @Test
    void theInboundWaveIsTheNextToBreak() {
        GunfireModel.InboundWave far = shotFromTheNorth("gunner");
        ticksUntil(2);
        model.onOpponentShot(new OpponentShotEvent(2, "gunner", 3, 400, 350, Math.PI));
        GunfireModel.InboundWave near = model.inboundWave().orElseThrow();

        // At 11 px a tick, the 50 px from (400, 350) are covered within 5 ticks of the shot at
        // tick 2.
        assertEquals(2 + 5, near.breakTick());
        ticksUntil(near.breakTick());
        // Once the near wave has broken, the earlier, farther wave is the inbound one again.
        assertEquals(far.breakTick(), model.inboundWave().orElseThrow().breakTick());
        ticksUntil(far.breakTick());
        assertTrue(model.inboundWave().isEmpty());
    }
}
