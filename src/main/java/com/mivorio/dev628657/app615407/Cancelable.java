package com.mivorio.dev628657.app615407;

/**
 * Single-method cancel contract; each implementation sets what the flag and the result mean.
 */
public interface Cancelable
{
    boolean cancel(boolean mayInterruptIfRunning);
}
