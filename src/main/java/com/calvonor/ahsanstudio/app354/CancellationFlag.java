package com.calvonor.ahsanstudio.app354;

/**
 * A Cancellable that is only a flag, set on one thread and read on another.
 */
public class CancellationFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
