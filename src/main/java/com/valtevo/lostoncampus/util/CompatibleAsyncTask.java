package com.valtevo.lostoncampus.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that callers run with executeOnExecutor(Executor, Params...)
 * on the application's own thread pool.
 */
public abstract class CompatibleAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	// executeOnExecutor, doInBackground and onPostExecute are AsyncTask's own (API 11+)
}
