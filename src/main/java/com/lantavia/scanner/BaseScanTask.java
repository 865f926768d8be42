package com.lantavia.scanner;

import android.os.AsyncTask;

/**
 * AsyncTask whose hooks hand over to runScan, reportProgress, reportFinished and reportCancelled,
 * so a scan task overrides either set.
 */
public abstract class BaseScanTask<P, G, R> extends AsyncTask<P, G, R> {

    @Override
    protected R doInBackground(P... params) {
        return runScan(params);
    }

    @Override
    protected void onProgressUpdate(G... values) {
        reportProgress(values);
    }

    @Override
    protected void onPostExecute(R result) {
        reportFinished(result);
    }

    @Override
    protected void onCancelled() {
        reportCancelled();
    }

    protected R runScan(P... params) {
        return null;
    }

    protected void reportProgress(G... values) {
    }

    protected void reportFinished(R result) {
    }

    protected void reportCancelled() {
    }
}
