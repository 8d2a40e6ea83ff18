package com.mivorio.dev628657.app615407;

/**
 * A cancel request handed to long work (a cache load or save): stop() asks for the cancel, and the
 * work polls isActive(), which is true once the request has been raised.
 */
public interface CancelableTask extends Controllable {
}
