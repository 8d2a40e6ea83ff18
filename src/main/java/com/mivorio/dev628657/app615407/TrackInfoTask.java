/*
 * Base for the background lookups behind the track-info dialog: subclasses produce a ShoutcastInfo
 * in doInBackground, and onPostExecute saves it before calling back, so the callback can read it
 * through getResult.
 */
package com.mivorio.dev628657.app615407;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog. When it finishes it stores its ShoutcastInfo,
 * then calls its Callback on the main thread; a cancelled task calls nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> implements Cancelable {
    private final Callback callback;
    private volatile ShoutcastInfo result;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        result = info;
        callback.run();
    }

    @Override
    public Object getResult() {
        return result;
    }
}
