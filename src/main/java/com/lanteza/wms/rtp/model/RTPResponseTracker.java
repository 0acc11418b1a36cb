/*
 * Every accessor locks the tracker, so the size, the sent count and the info map are never read
 * halfway through an update from another thread.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One write to the client's connection: its size, how much of it has been sent so far, and what
 * the players put into it.
 */
public class RTPResponseTracker
{
	/**
	 * Free-form values keyed by name; players store their own objects here, such as
	 * LivePlayer.LiveTracker.
	 */
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 0;
	private long sent = 0;

	public synchronized Object getInfo(String name)
	{
		return this.info.get(name);
	}

	public synchronized void putInfo(String name, Object value)
	{
		this.info.put(name, value);
	}

	public synchronized long getSize()
	{
		return this.size;
	}

	public synchronized void setSize(long size)
	{
		this.size = size;
	}

	public synchronized long getSent()
	{
		return this.sent;
	}

	/**
	 * Adds to the count rather than setting it, so partial writes accumulate toward size.
	 */
	public synchronized void addSent(long sent)
	{
		this.sent += sent;
	}
}
