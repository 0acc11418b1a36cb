/*
 * Indexes streams by name under one lock; adding a stream whose name is already present replaces
 * the earlier entry.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	private Map<String, IMediaStream> streams = new HashMap<String, IMediaStream>();

	public synchronized IMediaStream getStream(String name)
	{
		return this.streams.get(name);
	}

	public synchronized void addStream(IMediaStream stream)
	{
		this.streams.put(stream.getName(), stream);
	}
}
