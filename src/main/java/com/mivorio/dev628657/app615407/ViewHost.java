package com.mivorio.dev628657.app615407;

/**
 * Something that hosts a banner's view; only AnimatedBanner's field is of this type.
 */
public interface ViewHost {
}
