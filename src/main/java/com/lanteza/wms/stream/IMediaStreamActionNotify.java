/*
 * Callback for a stream's stop action; MediaStream calls onStop on each listener.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	public void onStop(IMediaStream stream);
}
