package dev.zenrorio;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds the robot's enabled components and dispatches events to
 * those that implement a given receiver interface.
 */
class ComponentRegistry {

    private final List<RobotComponent> components = new ArrayList<>();

    void register(RobotComponent component) {
        this.components.add(component);
    }

    /**
     * Invoke {@code handler} on every registered component
     * that implements {@code receiverType}.
     */
    <T> void dispatch(Class<T> receiverType, Consumer<T> handler) {
        for (RobotComponent component : this.components) {
            // Checks each component against each receiver type, so one component implementing
            // several interfaces gets every matching event.
            if (receiverType.isInstance(component)) {
                // Dispatch follows registration order, so components registered earlier act first
                // each tick.
                handler.accept(receiverType.cast(component));
            }
        }
    }
}
