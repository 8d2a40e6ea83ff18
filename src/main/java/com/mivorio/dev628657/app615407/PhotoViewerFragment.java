/*
 * Shows one photo page. newInstance packs the asset path, title, caption and caption visibility
 * into the arguments Bundle, and onCreateView reads them back to build the view. Glide loads the
 * full photo from the app's assets, and the thumbnail the grid already cached stands in until it
 * arrives; the thumbnail is found by matching the photo's file name against two parallel resource
 * arrays. The arguments also hold the live caption state, so setCaptionVisible updates them and a
 * page whose view is rebuilt comes back with the last choice.
 */
package com.mivorio.dev628657.app615407;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;

/**
 * One page of the photo viewer: the photo asset, its title and its caption, which can be shown or
 * hidden. The photo is registered for the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "caption_visible";

    /** Not kept across a restore; the fragment then asks for the same singleton again. */
    private ThumbnailCache thumbnailCache;
    private TextView captionView;

    public PhotoViewerFragment() {
    }

    /**
     * @param assetPath the photo's path in the assets, e.g. "Gallery91038/gallery_1/a.jpg".
     * @param thumbnailCache where the grid left the photo's thumbnail, shown until the photo loads.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionVisible, ThumbnailCache thumbnailCache) {
        final PhotoViewerFragment fragment = new PhotoViewerFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        // Kept only in a field, not in the arguments, so a fragment rebuilt through the empty
        // constructor has it null; onCreateView covers that case.
        fragment.thumbnailCache = thumbnailCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String assetPath = args.getString(ARG_ASSET_PATH);
        if (thumbnailCache == null) {
            thumbnailCache = ThumbnailCache.getInstance(getContext());
        }
        final View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        final ImageView photoView = view.findViewById(R.id.photo);
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/" + assetPath))
                .placeholder(getCachedThumbnail(assetPath))
                .into(photoView);
        registerForContextMenu(photoView);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        captionView = view.findViewById(R.id.caption);
        captionView.setText(args.getString(ARG_CAPTION));
        captionView.setVisibility(args.getBoolean(ARG_CAPTION_VISIBLE) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the reference is dropped, setCaptionVisible only records the state in the arguments
        // until onCreateView runs again.
        captionView = null;
    }

    /**
     * Shows or hides the caption, fading it when animate is true. A page whose view does not exist
     * yet takes the state when its view is made.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        // Stored first, before the early return, so a page without a view, or one whose view is
        // later rebuilt, still picks up the latest choice.
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        // Nothing to do when there is no view or the caption already shows the asked state; this
        // also keeps a repeated call from replaying the fade.
        if (captionView == null || (captionView.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        if (animate) {
            // A view animation keeps drawing a view that has just been hidden, so the fade-out shows.
            captionView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The grid caches thumbnails under the index file at the photo's position in photo_files.
     */
    private Drawable getCachedThumbnail(String assetPath) {
        // For "Gallery91038/gallery_1/a.jpg" the folder is "Gallery91038/gallery_1/" and the name
        // looked up is "a.jpg"; a path with no '/' gives an empty folder and uses the whole path
        // as the name.
        final String folder = assetPath.substring(0, assetPath.lastIndexOf('/') + 1);
        // The two arrays run in parallel: if "a.jpg" is entry 2 of photo_files, the cache key is
        // the folder plus entry 2 of photo_index_files.
        final int position = Arrays.asList(getResources().getStringArray(R.array.Gallery91038_photo_files))
                .indexOf(assetPath.substring(folder.length()));
        final String[] thumbnails = getResources().getStringArray(R.array.Gallery91038_photo_index_files);
        // A name missing from photo_files (position -1), or a position past the end of the index
        // array, gives null and no cache lookup is made.
        return (position >= 0 && position < thumbnails.length) ? thumbnailCache.get(folder + thumbnails[position]) : null;
    }
}
