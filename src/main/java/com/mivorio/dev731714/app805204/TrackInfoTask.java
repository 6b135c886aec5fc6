package com.mivorio.dev731714.app805204;

import android.os.AsyncTask;

/**
 * Base of the track info tasks a screen keeps while its progress dialog shows. A cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
