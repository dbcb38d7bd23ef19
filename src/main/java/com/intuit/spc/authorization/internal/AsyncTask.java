package com.intuit.spc.authorization.internal;

/**
 * The library's asynchronous task: background work through doInBackground, with onPostExecute
 * delivered on the main thread. The platform's AsyncTask gives exactly that.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
