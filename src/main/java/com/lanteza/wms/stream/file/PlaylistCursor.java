/*
 * Pairs a write control with a results object; both are created once per cursor and passed
 * together to IMediaReader.writePackets.
 */
package com.lanteza.wms.stream.file;

public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistWriteControl getWriteControl()
	{
		return this.writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return this.writeResults;
	}
}
