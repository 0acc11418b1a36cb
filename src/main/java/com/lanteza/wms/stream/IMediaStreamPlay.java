/*
 * A play object that can name the stream it plays for.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamPlay
{
	public IMediaStream getParent();
}
