/*
 * Contract for something that can be stopped and asked whether it is active.
 */
package com.mivorio.dev628657.app615407;

public interface Controllable
{
    public abstract void stop();
    boolean isActive();
}
