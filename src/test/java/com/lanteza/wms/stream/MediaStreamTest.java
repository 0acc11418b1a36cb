/*
 * Publishes two-byte packets into a MediaStream and checks which become codec config, which one
 * becomes the last key frame, and how the buffer is bounded.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	private MediaStream stream = new MediaStream("cam");

	private AMFPacket publish(int type, int firstByte, int secondByte)
	{
		AMFPacket packet = new AMFPacket(type, 0, 2);
		packet.setData(new byte[] { (byte) firstByte, (byte) secondByte });
		this.stream.addPacket(packet);
		return packet;
	}

	@Test
	public void keepsCodecConfigApartFromTheBuffer()
	{
		AMFPacket avc = publish(9, 0x17, 0);
		AMFPacket aac = publish(8, 0xaf, 0);
		// Frame type 1 but codec 2, not AVC, so even with a second byte of 0 it is buffered and
		// takes seq 1.
		AMFPacket sorenson = publish(9, 0x12, 0);
		AMFPacket key = publish(9, 0x17, 1);
		// An inter frame, so it is buffered but does not replace the last key frame.
		publish(9, 0x27, 1);
		assertSame(avc, this.stream.getVideoCodecConfigPacket(0));
		assertSame(aac, this.stream.getAudioCodecConfigPacket(0));
		assertSame(key, this.stream.getLastKeyFrame());
		List<AMFPacket> packets = this.stream.getPlayPackets();
		assertEquals(3, packets.size());
		assertSame(sorenson, packets.get(0));
		assertEquals(1, sorenson.getSeq());
	}

	@Test
	public void boundsTheBufferToTheNewestPackets()
	{
		for (int i = 0; i < MediaStream.MAX_PLAY_PACKETS + 10; i++)
			publish(8, 0xaf, 1);
		List<AMFPacket> packets = this.stream.getPlayPackets();
		assertEquals(MediaStream.MAX_PLAY_PACKETS, packets.size());
		// 510 packets get seq 1 to 510; the 10 oldest are dropped, which leaves seq 11 first.
		assertEquals(11, packets.get(0).getSeq());
	}
}
