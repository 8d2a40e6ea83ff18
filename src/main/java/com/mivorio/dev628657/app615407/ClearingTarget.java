package com.mivorio.dev628657.app615407;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Glide target that only keeps its request in a RequestRef; every other callback here has an empty
 * body, so loaded resources are not shown anywhere.
 */
public final class ClearingTarget<Z>
    implements com.bumptech.glide.f.b.i<Z>
{

    private RequestRef request;

    public ClearingTarget(RequestRef ref) {
        request = ref;
    }

    @Override
    public final void a(b_2 req) {
        request.setRequest(req);
    }

    @Override
    public final b_2 a() {
        return request.getRequest();
    }

    @Override
    public final void a(Drawable drawable) {
    }

    @Override
    public final void b(Drawable drawable) {
    }

    @Override
    public final void b() {
    }

    @Override
    public final void c() {
    }

    @Override
    public final void a(Exception exception, Drawable drawable) {
    }

    @Override
    public final void a(Z resource, com.bumptech.glide.f.a.c<? super Z> transition) {
    }

    @Override
    public final void e_() {
    }

    /**
     * Reports the original size for both dimensions, then always throws IllegalArgumentException.
     */
    @Override
    public final void a(com.bumptech.glide.f.b.g callback)
    {
        // This should never be called.
        callback.a(SIZE_ORIGINAL, SIZE_ORIGINAL);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    private static final int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
