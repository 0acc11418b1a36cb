/*
 * Holds the tuning and per-play state of a live player: key-frame waiting, buffer fill, latency,
 * and how far behind the client may fall before disposable, inter or key frames or audio are
 * dropped. resetInternal returns the per-play fields to their start values under lock. The getter
 * helpers delegate to the stream, and LiveTracker records what each call sent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class LivePlayer
{
	/**
	 * What was sent in one play call, stored in the write listener's tracker so that a later call
	 * can tell how far the client has got.
	 */
	public static class LiveTracker
	{
		public long trackerSeq;
		/**
		 * Start at -1 and 0 until a play call fills them in.
		 */
		public long firstTC = -1;
		public long lastTC = -1;
		public long totalLen = 0;

		public LiveTracker(LivePlayer player)
		{
			// Numbers trackers 0, 1, 2 in creation order from the owning player's trackerCount.
			this.trackerSeq = player.trackerCount++;
		}
	}

	protected IMediaStreamPlay stream;
	/**
	 * Guards the per-play fields that resetInternal clears.
	 */
	protected Object lock = new Object();

	protected boolean waitForKeyFrame = false;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean instantOn = true;
	protected boolean waitForBufferFill = false;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	protected long maximumLiveLatency = 2000;
	protected boolean isDebugLog = false;
	protected long lastSendTime = -1;

	// per play, returned to these values by resetInternal
	protected double playLen = -1;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected long lastSeq = -1;
	protected long lastTC = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;

	// low bandwidth throttling: how far behind (ms) the client may fall before frames are dropped
	protected long behindDropDFrames = 1000;
	protected long behindDropPFrames = 2000;
	protected long behindDropKFrames = 3000;
	protected long behindDropAudio = 4000;
	protected boolean disableLowBandwidthThrottling = false;
	protected long trackerCount = 0;
	protected long trackerStartSeq = 0;
	protected long trackerBufferTime = 0;
	protected LiveTracker lastSentLiveTracker = null;
	protected int lastTCFilter = 0x07;
	protected long lastTCOffset = 0;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * Ignores both arguments; it only turns on key-frame waiting and enhanced seek.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.waitForKeyFrame = true;
		this.isEnhancedSeekCapable = true;
	}

	/**
	 * Clears the playback progress but leaves lastTC, the per-media timecodes, the receive flags,
	 * sendPlayStop and the tracker counters as they were. Neither paused nor isSeek is read.
	 */
	protected void resetInternal(boolean paused, boolean isSeek)
	{
		synchronized (this.lock)
		{
			this.playLen = -1;
			this.playlistEnd = false;
			this.bufferEmptyOnce = false;
			this.sendFirstKeyFrame = true;
			this.sendFirstAudioFrame = true;
			this.sendFirstVideoFrame = true;
			this.sentPlayStart = false;
			this.lastSeq = -1;
			this.waitForBufferFillStarTime = -1;
			this.lastSentLiveTracker = null;
		}
	}

	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	/**
	 * Tests the FLV frame type in the high nibble of firstByte against mask: 0x01 lets key frames
	 * through, 0x02 inter frames, 0x04 disposable frames.
	 */
	protected boolean testVideoFrame(int mask, int firstByte)
	{
		// The high nibble is the FLV frame type: 0x27 has type 2, so it passes only when mask has
		// 0x02. Types outside 1 to 3 never pass.
		switch (firstByte >> 4)
		{
			case 1:
				return (mask & 0x01) != 0;
			case 2:
				return (mask & 0x02) != 0;
			case 3:
				return (mask & 0x04) != 0;
			default:
				return false;
		}
	}
}
