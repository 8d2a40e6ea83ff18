/*
 * Glide target that displays nothing: each load and lifecycle callback is empty, and setRequest
 * and getRequest delegate to the RequestRef given at construction. The request set on this target
 * can therefore be reached through that ref.
 */
package com.mivorio.dev628657.app615407;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

public final class ClearingTarget<Z>
    implements com.bumptech.glide.request.target.Target<Z>
{

    private RequestRef request;

    public ClearingTarget(RequestRef ref) {
        request = ref;
    }

    @Override
    public final void setRequest(Request req) {
        request.setRequest(req);
    }

    @Override
    public final Request getRequest() {
        return request.getRequest();
    }

    @Override
    public final void onLoadStarted(Drawable drawable) {
    }

    @Override
    public final void onLoadCleared(Drawable drawable) {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onLoadFailed(Exception exception, Drawable drawable) {
    }

    @Override
    public final void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> transition) {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void getSize(com.bumptech.glide.request.target.SizeReadyCallback callback)
    {
        // This should never be called.
        callback.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
        // The callback receives SIZE_ORIGINAL for both width and height before the exception is
        // thrown, so the size has already been delivered when the caller sees the throw.
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    private static final int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
