/*
 * A mutable holder for a single Glide Request: null until setRequest is called, and replaced by
 * each later call.
 */
package com.mivorio.dev628657.app615407;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request of a target, so the request can be found or cleared from outside it.
 */
public final class RequestRef {

    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
