package com.ixdalio.android;

/**
 * Outcome of an asynchronous task: exactly one of the three methods is called once the task ends.
 */
public interface TaskListener {

	public void onSucceed(Object result);

	public void onCancelled();

	/**
	 * @param reason what went wrong (an exception or a message)
	 */
	public void onFailed(Object reason);
}
