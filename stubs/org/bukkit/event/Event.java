// Stand-in for the Bukkit API: the base of every event the server hands to listeners. It keeps the
// cancelled flag for the events that implement Cancellable.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
