package com.calvonor.ahsanstudio.app354;

/**
 * A task that another thread can ask to stop. The task checks isCancelled() between steps.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
