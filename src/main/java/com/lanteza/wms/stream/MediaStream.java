/*
 * Keeps a rolling buffer of published packets, the latest key frame, the codec config packets and
 * the per-client play settings. addPacket and the packet getters share the object's lock, and
 * getPlayPackets returns a copy, so a player walks a snapshot while a publisher keeps adding.
 * Settings and listeners are plain fields with no locking. The example plays from a client
 * MediaStream and publishes into a second one registered in the shared MediaStreamMap.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves both as a published live source (fed by addPacket) and as a client's play stream.
 */
public class MediaStream implements IMediaStream
{
	public static final int MAX_PLAY_PACKETS = 500;
	/**
	 * Shared by all instances, so each stream gets a distinct src, starting at 1.
	 */
	private static AtomicInteger nextSrc = new AtomicInteger();

	private String name;
	private int src = nextSrc.incrementAndGet();
	private int clientId = 0;
	private MediaStreamMap streams = null;
	private RTPStream rtpStream = null;
	private boolean open = true;
	private boolean receiveAudio = true;
	private boolean receiveVideo = true;
	private int receiveVideoFPS = -1;
	/**
	 * Never changes after construction, so getBufferTime always returns 0.
	 */
	private long bufferTime = 0;
	private boolean sendPlayStopLogEvent = true;
	private List<IMediaStreamActionNotify> actionListeners = new ArrayList<IMediaStreamActionNotify>();

	/**
	 * Holds at most MAX_PLAY_PACKETS, oldest first; config packets never enter it.
	 */
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	/**
	 * Counts only buffered packets, so config packets take no seq; the first buffered packet gets
	 * 1.
	 */
	private long seq = 0;
	private AMFPacket lastKeyFrame = null;
	private AMFPacket videoCodecConfigPacket = null;
	private AMFPacket audioCodecConfigPacket = null;

	public MediaStream(String name)
	{
		this.name = name;
	}

	/**
	 * An AVC or AAC sequence header becomes the codec config packet; any other packet gets the
	 * next seq and goes into the buffer, which keeps the newest MAX_PLAY_PACKETS.
	 */
	public synchronized void addPacket(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// A second body byte of 0 marks a sequence header for both AVC video and AAC audio. A body
		// shorter than two bytes never counts as one.
		boolean sequenceHeader = data != null && data.length > 1 && data[1] == 0;
		// Video needs codec id 7, AVC, in the low nibble: 0x17 qualifies, while 0x12 does not and
		// is buffered. Audio needs sound format 10, AAC, in the high nibble, so 0xaf qualifies.
		if (sequenceHeader && packet.getType() == 9 && (packet.getFirstByte() & 0x0f) == 7)
			this.videoCodecConfigPacket = packet;
		else if (sequenceHeader && packet.getType() == 8 && (packet.getFirstByte() >> 4) == 10)
			this.audioCodecConfigPacket = packet;
		else
		{
			// The seq is assigned before the trim, so after 510 adds the buffer holds seq 11 to
			// 510.
			packet.setSeq(++this.seq);
			// lastKeyFrame stays set even after that packet is trimmed from the buffer.
			if (FLVUtils.isVideoKeyFrame(packet))
				this.lastKeyFrame = packet;
			this.packets.add(packet);
			// Drops only the oldest packet, so the size stays at exactly MAX_PLAY_PACKETS once it
			// has been reached.
			if (this.packets.size() > MAX_PLAY_PACKETS)
				this.packets.remove(0);
		}
	}

	public synchronized List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>(this.packets);
	}

	public synchronized AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFrame;
	}

	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return this.videoCodecConfigPacket;
	}

	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return this.audioCodecConfigPacket;
	}

	/**
	 * Unlike the packet methods this one takes no lock; duplicates are kept, and each one gets
	 * onStop.
	 */
	public void addActionListener(IMediaStreamActionNotify listener)
	{
		this.actionListeners.add(listener);
	}

	/**
	 * Calls listeners in the order they were added; the example's listener ends its play loop.
	 */
	public void notifyActionStop()
	{
		for (IMediaStreamActionNotify listener : this.actionListeners)
			listener.onStop(this);
	}

	public String getName()
	{
		return this.name;
	}

	public int getSrc()
	{
		return this.src;
	}

	public int getClientId()
	{
		return this.clientId;
	}

	public MediaStreamMap getStreams()
	{
		return this.streams;
	}

	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public RTPStream getRTPStream()
	{
		return this.rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public boolean isOpen()
	{
		return this.open;
	}

	public boolean isReceiveAudio()
	{
		return this.receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return this.receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return this.receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public long getBufferTime()
	{
		return this.bufferTime;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return this.sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
}
