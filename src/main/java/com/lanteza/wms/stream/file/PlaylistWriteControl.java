/*
 * Holds the timecode limit for a read. The default of -1 makes MediaReaderFLV stop before any tag,
 * since tag timecodes are never negative.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = -1;

	public long getMaxTC()
	{
		return this.maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}
}
