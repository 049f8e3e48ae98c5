/*
 * Checks that ComponentRegistry.dispatch reaches only the registered components that implement the
 * requested type, in registration order. Every component logs to the shared calls list, so one
 * list records the order across both dispatches.
 */
package dev.zenrorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComponentRegistryTest {
    private final List<String> calls = new ArrayList<>();

    private class Ticker implements Tick {
        private final String name;

        Ticker(String name) {
            this.name = name;
        }

        @Override
        public void tick() {
            calls.add(name + " tick");
        }
    }

    /**
     * Implements both Tick and DebugDraw, so this one registered object has to be reached by both
     * dispatches.
     */
    private class DrawingTicker extends Ticker implements DebugDraw {
        DrawingTicker(String name) {
            super(name);
        }

        @Override
        public void draw(Graphics2D g) {
            calls.add("draw");
        }
    }

    @Test
    void dispatchReachesTheComponentsOfThatTypeInRegistrationOrder() {
        ComponentRegistry registry = new ComponentRegistry();
        registry.register(new Ticker("first"));
        // The cast gives the lambda the type ShotReceiver, which neither dispatch asks for, so it
        // must be skipped.
        registry.register((ShotReceiver) shot -> calls.add("shot"));
        registry.register(new DrawingTicker("second"));

        registry.dispatch(Tick.class, Tick::tick);
        registry.dispatch(DebugDraw.class, d -> d.draw(null));

        // "draw" comes last because the DebugDraw dispatch runs after both ticks, and only the
        // second component draws.
        assertEquals(List.of("first tick", "second tick", "draw"), calls);
    }
}
