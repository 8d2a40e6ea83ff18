/*
 * A one-way cancel flag: it is volatile, so a stop() on one thread shows in isActive() on another,
 * and nothing ever clears it.
 */
package com.mivorio.dev628657.app615407;

/**
 * A CancelableTask that is a plain flag: raised on one thread by stop(), read on another through
 * isActive().
 */
public class CancelFlag implements CancelableTask {

    private volatile boolean raised;

    @Override
    public void stop() {
        raised = true;
    }

    @Override
    public boolean isActive() {
        return raised;
    }
}
