package com.app.rtt.viewer;

/**
 * Receives the raw answer of a background request, possibly null, on the main thread.
 */
public interface AsyncTaskComplete {
	public void processFinish(String request);
}
