package com.mivorio.dev628657.app615407;

/**
 * Cancel contract for background work; each implementation sets what the flag and the result mean.
 */
public interface Cancelable
{
    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();

    /**
     * What the work produced, or null when it has not finished or found nothing.
     */
    Object getResult();
}
