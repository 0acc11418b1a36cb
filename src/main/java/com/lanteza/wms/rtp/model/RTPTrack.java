/*
 * Describes one RTP track. Payload type, clock rate and SSRC are fixed at construction; the
 * packetizer and the interleaving settings are set afterwards.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPTrack
{
	private int payloadType;
	private int clockRate;
	/**
	 * Kept as a long so the full unsigned 32-bit SSRC fits; RTPPacketizerGeneric writes only its
	 * low 32 bits.
	 */
	private long ssrc;
	private IRTPPacketizer rtpPacketizer = null;
	private boolean interleaved = false;
	/**
	 * The channel byte placed after '$' when interleaved; the example uses 0 for video and 2 for
	 * audio.
	 */
	private int interleavedChannel = 0;

	public RTPTrack(int payloadType, int clockRate, long ssrc)
	{
		this.payloadType = payloadType;
		this.clockRate = clockRate;
		this.ssrc = ssrc;
	}

	public int getPayloadType()
	{
		return this.payloadType;
	}

	public int getClockRate()
	{
		return this.clockRate;
	}

	public long getSSRC()
	{
		return this.ssrc;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return this.rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public boolean isInterleaved()
	{
		return this.interleaved;
	}

	public void setInterleaved(boolean interleaved)
	{
		this.interleaved = interleaved;
	}

	public int getInterleavedChannel()
	{
		return this.interleavedChannel;
	}

	public void setInterleavedChannel(int interleavedChannel)
	{
		this.interleavedChannel = interleavedChannel;
	}
}
