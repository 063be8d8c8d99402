package com.sellemex.musik90;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so the activity can hold any of them and cancel it.
 * A cancelled task does not call its listener.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
