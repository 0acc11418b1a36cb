/*
 * Owns the single RTPWriteListener shared by everything writing on this session.
 */
package com.lanteza.wms.rtp.model;

public class RTPSession
{
	private RTPWriteListener rtpWriteListener = new RTPWriteListener();

	public RTPWriteListener getRTPWriteListener()
	{
		return this.rtpWriteListener;
	}
}
