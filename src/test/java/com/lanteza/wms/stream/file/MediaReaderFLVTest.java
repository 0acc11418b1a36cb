/*
 * Reads a sample FLV in two steps bounded by max TC. It checks the split point, the per-type
 * counts, seq continuity, and that restoring a saved position rereads the same tag.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaReaderFLVTest
{
	private MediaReaderFLV reader;
	private PlaylistCursor cursor = new PlaylistCursor();
	private long[] playSizes = new long[8];

	private List<AMFPacket> read(long maxTC)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		this.cursor.getWriteControl().setMaxTC(maxTC);
		this.reader.writePackets(packets, this.cursor, this.cursor.getWriteControl(), this.cursor.getWriteResults(), this.playSizes, null);
		return packets;
	}

	@Test
	public void readsUpToMaxTCAndLeavesTheNextTagUnread() throws Exception
	{
		this.reader = new MediaReaderFLV(new File("src/test/resources/sample.flv"));
		// Assumes the sample starts with a script data tag, followed by a video tag whose first
		// byte is 0x17.
		List<AMFPacket> first = read(100);
		AMFPacket last = first.get(first.size() - 1);
		assertTrue(last.getAbsTimecode() <= 100);
		// Only count slots 1, 3 and 5 are summed. The array persists across reads, so this
		// equality holds only after the first one.
		assertEquals(first.size(), this.playSizes[1] + this.playSizes[3] + this.playSizes[5]);
		assertEquals(18, first.get(0).getType());
		assertEquals(0x17, first.get(1).getFirstByte());

		// Taken after the first read, so it points at the first tag past timecode 100.
		IMediaReaderStreamPosition position = this.reader.getStreamPosition();
		AMFPacket next = read(200).get(0);
		assertTrue(next.getAbsTimecode() > 100);
		assertEquals(last.getSeq() + 1, next.getSeq());

		this.reader.setStreamPosition(position);
		AMFPacket again = read(200).get(0);
		// Restoring the position also restores seq, so the reread tag gets the same number.
		assertEquals(next.getSeq(), again.getSeq());
		assertArrayEquals(next.getData(), again.getData());
	}
}
