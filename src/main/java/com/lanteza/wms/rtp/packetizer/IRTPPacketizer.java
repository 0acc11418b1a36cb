/*
 * Defines a per-track RTP packetizer. getNextSequence reports the sequence number the next RTP
 * packet will carry, and flushPackets ends a round of writes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Turns AMFPackets into RTP packets for one track. Each call returns the bytes written; stream is
 * null in VOD play.
 */
public interface IRTPPacketizer
{
	public int getNextSequence();

	/**
	 * tc is in ms; the generic packetizer scales it by the track's clock rate.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long tc);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track);
}
