package com.zalvadex.koplopalapa;

import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread. A screen keeps the running one so it can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
