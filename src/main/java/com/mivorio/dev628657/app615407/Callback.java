/*
 * A no-argument completion hook, handed to tasks such as HtmlLoadTask through their constructor.
 */
package com.mivorio.dev628657.app615407;

/**
 * Called once by a task when it has finished normally, after its result is stored; never after a
 * cancel. It may run off the main thread.
 */
public interface Callback
{
    void run();
}
