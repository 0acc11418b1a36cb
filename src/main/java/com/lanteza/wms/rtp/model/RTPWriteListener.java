/*
 * Hands out the tracker that the next write will carry and keeps the one for the write just made.
 * onWrite swaps the two under the listener's lock.
 */
package com.lanteza.wms.rtp.model;

public class RTPWriteListener
{
	/**
	 * Never null: onWrite replaces it with a fresh tracker each time.
	 */
	private RTPResponseTracker pendingTracker = new RTPResponseTracker();
	/**
	 * Null until the first onWrite.
	 */
	private RTPResponseTracker lastTracker = null;

	public synchronized RTPResponseTracker getPendingTracker()
	{
		return this.pendingTracker;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}

	/**
	 * Called by the connection's writer when it hands size bytes to the socket: the pending
	 * tracker becomes the last one, and the writer raises its sent count as the bytes leave.
	 */
	public synchronized void onWrite(long size)
	{
		this.pendingTracker.setSize(size);
		this.lastTracker = this.pendingTracker;
		this.pendingTracker = new RTPResponseTracker();
	}
}
