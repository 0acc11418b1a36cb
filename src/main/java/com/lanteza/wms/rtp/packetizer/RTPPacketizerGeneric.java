/*
 * Packetizes each AMFPacket body as it is, with no codec-specific framing, into consecutive RTP
 * packets that share one timestamp and SSRC. The sequence counter starts at a random 16-bit value
 * and advances once per RTP packet across calls, wrapping at 65536. flushPackets only flushes the
 * stream.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Writes each packet's body as RTP packets (RFC 3550) of at most MAX_PAYLOAD bytes, the marker bit
 * on the last one. On an interleaved track each RTP packet is framed by '$', the channel and its
 * 16-bit length (RFC 2326 section 10.12).
 */
public class RTPPacketizerGeneric implements IRTPPacketizer
{
	public static final int MAX_PAYLOAD = 1400;
	private static final int HEADER_SIZE = 12;

	private int sequence = new Random().nextInt(0x10000);

	public int getNextSequence()
	{
		return this.sequence;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long tc)
	{
		byte[] data = packet.getData();
		// A null or empty body skips the loop, so nothing is written and 0 is returned.
		int len = data == null ? 0 : data.length;
		// Converts ms to clock units: tc 1000 at 90000 Hz gives 90000. The product is computed as
		// a long, and the cast keeps its low 32 bits.
		int timestamp = (int) (tc * track.getClockRate() / 1000);
		int written = 0;
		try
		{
			for (int pos = 0; pos < len; pos += MAX_PAYLOAD)
			{
				int chunk = Math.min(MAX_PAYLOAD, len - pos);
				// The 4 bytes of interleave framing are always allocated, but only position()
				// bytes are written, so that space is left out when the track is not interleaved.
				ByteBuffer buffer = ByteBuffer.allocate(4 + HEADER_SIZE + chunk);
				if (track.isInterleaved())
					buffer.put((byte) '$').put((byte) track.getInterleavedChannel()).putShort((short) (HEADER_SIZE + chunk));
				// Version 2, with no padding, extension or CSRCs.
				buffer.put((byte) 0x80);
				// The marker is set only on the chunk that ends the body: 3000 bytes give chunks
				// of 1400, 1400 and 200, with the marker on the third.
				buffer.put((byte) ((pos + chunk == len ? 0x80 : 0) | track.getPayloadType()));
				buffer.putShort((short) this.sequence);
				buffer.putInt(timestamp);
				buffer.putInt((int) track.getSSRC());
				buffer.put(data, pos, chunk);
				out.write(buffer.array(), 0, buffer.position());
				written += buffer.position();
				this.sequence = (this.sequence + 1) & 0xffff;
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return written;
	}

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		try
		{
			out.flush();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return 0;
	}
}
