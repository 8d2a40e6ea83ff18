package com.mivorio.dev628657.app615407;

/**
 * Told when a photo in the grid is tapped.
 */
public interface PhotoClickListener {

    /**
     * @param index the adapter position of the tapped photo; -1 when the cell is no longer bound.
     */
    void onPhotoSelected(int index);
}
