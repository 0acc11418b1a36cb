/*
 * Exposes what a player reads from a stream: its identity, the stream map it belongs to, its RTP
 * state and the client's receive settings. It also gives the buffered play packets, the last key
 * frame and the codec config packets.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;

import java.util.List;

public interface IMediaStream
{
	public String getName();

	public int getSrc();

	public int getClientId();

	public MediaStreamMap getStreams();

	public RTPStream getRTPStream();

	public boolean isOpen();

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getReceiveVideoFPS();

	public long getBufferTime();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public void notifyActionStop();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	/**
	 * MediaStream ignores timecode and returns the latest config packet, or null if none has
	 * arrived.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public AMFPacket getAudioCodecConfigPacket(long timecode);
}
