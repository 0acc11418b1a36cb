/*
 * Checks that a 3000-byte packet becomes three interleaved RTP packets with the right framing and
 * header fields, consecutive sequences, and the marker only on the last. It then checks that
 * turning interleaving off shrinks each packet by 4 bytes.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class RTPPacketizerGenericTest
{
	@Test
	public void splitsAtMaxPayloadWithMarkerOnTheLastPacket()
	{
		RTPPacketizerGeneric packetizer = new RTPPacketizerGeneric();
		RTPTrack track = new RTPTrack(96, 90000, 0xcafebabeL);
		track.setRTPPacketizer(packetizer);
		track.setInterleaved(true);
		track.setInterleavedChannel(2);
		AMFPacket packet = new AMFPacket(9, 0, 3000);
		packet.setData(new byte[3000]);
		// The start is random, so the expected values are built relative to it.
		int seq = packetizer.getNextSequence();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Three packets with 16 header bytes each: 4 for interleaving plus 12 for RTP.
		assertEquals(3000 + 3 * 16, packetizer.handleAMFPacket(out, null, track, packet, 1000));
		ByteBuffer in = ByteBuffer.wrap(out.toByteArray());
		int[] sizes = { 1400, 1400, 200 };
		for (int i = 0; i < 3; i++)
		{
			assertEquals('$', in.get());
			assertEquals(2, in.get());
			assertEquals(12 + sizes[i], in.getShort());
			assertEquals(0x80, in.get() & 0xff);
			assertEquals((i == 2 ? 0x80 : 0) | 96, in.get() & 0xff);
			assertEquals((seq + i) & 0xffff, in.getShort() & 0xffff);
			// tc 1000 ms at 90000 Hz is 90000 clock units.
			assertEquals(90000, in.getInt());
			// Compared as an int, 0xcafebabe is the low 32 bits of the long SSRC.
			assertEquals(0xcafebabe, in.getInt());
			in.position(in.position() + sizes[i]);
		}
		assertEquals((seq + 3) & 0xffff, packetizer.getNextSequence());

		track.setInterleaved(false);
		assertEquals(3000 + 3 * 12, packetizer.handleAMFPacket(new ByteArrayOutputStream(), null, track, packet, 1000));
	}
}
