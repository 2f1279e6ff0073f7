package com.mivorio.dev130378.app326599;

import android.os.AsyncTask;

/**
 * Base type of the track-info tasks, so a screen keeps whichever one is running in one field and
 * cancels it from there. Each task hands its result to its callback from onPostExecute, on the
 * main thread; a cancelled task gets onCancelled instead and calls nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
