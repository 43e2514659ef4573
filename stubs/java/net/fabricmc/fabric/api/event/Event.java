// Stand-in for Fabric API's Event (not Fabric's code): listeners registered in order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Consumer<T> onRegister;

    public Event(Consumer<T> onRegister) {
        this.onRegister = onRegister;
    }

    public void register(T listener) {
        listeners.add(listener);
        onRegister.accept(listener);
    }
}
