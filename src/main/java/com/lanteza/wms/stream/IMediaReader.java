/*
 * Reads media as AMFPackets from a source whose position can be saved. getStreamPosition takes a
 * snapshot that setStreamPosition restores, so a caller can reread from that point.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.List;

public interface IMediaReader
{
	/**
	 * The returned object only means something to the reader that made it; MediaReaderFLV casts it
	 * back to its own type.
	 */
	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition position);

	/**
	 * Appends the packets whose timecode is at most control's max TC, and adds their bytes and
	 * counts into playSizes: [0,1] audio, [2,3] video, [4,5] data.
	 */
	public void writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] playSizes, Object context);
}
