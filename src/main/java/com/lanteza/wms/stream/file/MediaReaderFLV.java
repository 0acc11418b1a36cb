/*
 * Parses an FLV file tag by tag through a RandomAccessFile, turning each tag into an AMFPacket
 * with its body, its timecode and a running seq. The constructor checks the signature and skips to
 * the first tag. writePackets then reads from offset until a tag's timecode passes the control's
 * max TC or no whole tag header is left. It leaves offset at the first unread tag, so the next
 * call resumes there.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Reads the tags of an FLV file in order. Its position is the offset of the next tag and the seq
 * that the last packet read was given.
 */
public class MediaReaderFLV implements IMediaReader
{
	private static final int TAG_HEADER_SIZE = 11;

	private RandomAccessFile file;
	private long offset;
	private long seq = 0;

	private static class Position implements IMediaReaderStreamPosition
	{
		private long offset;
		private long seq;
	}

	public MediaReaderFLV(File file) throws IOException
	{
		this.file = new RandomAccessFile(file, "r");
		byte[] header = new byte[9];
		this.file.readFully(header);
		// Only the three signature bytes are checked; the version and flags are not.
		if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
			throw new IOException("Not an FLV file: " + file);
		// the header, then the first previous tag size
		this.offset = (readInt(header, 5, 4) & 0xffffffffL) + 4;
	}

	/**
	 * Big-endian unsigned read of len bytes, with len at most 8: the bytes 00 00 09 give 9.
	 */
	private static long readInt(byte[] bytes, int start, int len)
	{
		long value = 0;
		for (int i = start; i < start + len; i++)
			value = (value << 8) | (bytes[i] & 0xff);
		return value;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		Position position = new Position();
		position.offset = this.offset;
		position.seq = this.seq;
		return position;
	}

	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		this.offset = ((Position) position).offset;
		this.seq = ((Position) position).seq;
	}

	public void writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] playSizes, Object context)
	{
		byte[] tag = new byte[TAG_HEADER_SIZE];
		try
		{
			// If a tag's header fits but its body runs past the end of the file, readFully throws
			// EOFException, which is rethrown as UncheckedIOException.
			while (this.offset + TAG_HEADER_SIZE <= this.file.length())
			{
				this.file.seek(this.offset);
				this.file.readFully(tag);
				// 24-bit timestamp, then its upper 8 bits
				long timecode = ((tag[7] & 0xffL) << 24) | readInt(tag, 4, 3);
				// Checked before offset moves, so the next call rereads the tag that was over the
				// limit.
				if (timecode > control.getMaxTC())
					break;
				// The low 5 bits drop the filter and reserved bits: 8 is audio, 9 video and 18
				// script data.
				int type = tag[0] & 0x1f;
				int size = (int) readInt(tag, 1, 3);
				byte[] body = new byte[size];
				this.file.readFully(body);

				// The tag's stream id field becomes src.
				AMFPacket packet = new AMFPacket(type, (int) readInt(tag, 8, 3), size);
				packet.setData(body);
				packet.setAbsTimecode(timecode);
				packet.setSeq(++this.seq);
				packets.add(packet);
				// the tag, then its previous tag size
				this.offset += TAG_HEADER_SIZE + size + 4;

				// Any type other than audio or video counts as data, so script tags land in slots
				// 4 and 5.
				int slot = type == 8 ? 0 : (type == 9 ? 2 : 4);
				playSizes[slot] += size;
				playSizes[slot + 1] += 1;
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
