package com.mivorio.dev681525.app842056;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (Shoutcast status, file tags). A screen keeps the running one in
 * one field and cancels it; a cancelled task calls nobody back.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
