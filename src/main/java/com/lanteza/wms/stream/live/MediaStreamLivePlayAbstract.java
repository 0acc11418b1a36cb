/*
 * Base for live play objects. A subclass must set player before init, which records the parent
 * stream and passes it to the player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Null until a subclass constructor sets it; init throws NullPointerException if it is still
	 * null.
	 */
	protected LivePlayer player = null;
	private IMediaStream parent = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return this.parent;
	}
}
