/*
 * Carries one client's RTP play state: its session, the video, audio and stream tracks with their
 * packetizers, and either a media reader for VOD or the live flag. The play flags and VOD
 * timecodes are plain fields, and none of the accessors is synchronized. The example sets the
 * tracks, then either live or the reader plus a play length, and only then streamStarted, before
 * its play loop begins.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.stream.IMediaReader;

public class RTPStream
{
	private RTPSession session;
	/**
	 * All tracks start null; the example sets video and audio but leaves streamTrack null.
	 */
	private RTPTrack videoTrack = null;
	private RTPTrack audioTrack = null;
	private RTPTrack streamTrack = null;
	/**
	 * Stays null for live play; the example sets a MediaReaderFLV only for VOD.
	 */
	private IMediaReader mediaReader = null;
	private boolean live = false;
	private boolean paused = false;
	private boolean streamStarted = false;
	private boolean resetPlayStream = false;
	/**
	 * VOD timecodes in ms: start defaults to 0, and play length and last timecode default to -1
	 * until set. The example sets the play length to the last file packet's absolute timecode.
	 */
	private long vodStartTimeTC = 0;
	private long vodPlayLen = -1;
	private long vodLastTimeTC = -1;

	public RTPStream(RTPSession session)
	{
		this.session = session;
	}

	public RTPSession getSession()
	{
		return this.session;
	}

	public RTPTrack getVideoTrack()
	{
		return this.videoTrack;
	}

	public void setVideoTrack(RTPTrack videoTrack)
	{
		this.videoTrack = videoTrack;
	}

	public RTPTrack getAudioTrack()
	{
		return this.audioTrack;
	}

	public void setAudioTrack(RTPTrack audioTrack)
	{
		this.audioTrack = audioTrack;
	}

	public RTPTrack getStreamTrack()
	{
		return this.streamTrack;
	}

	public void setStreamTrack(RTPTrack streamTrack)
	{
		this.streamTrack = streamTrack;
	}

	public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}

	public void setMediaReader(IMediaReader mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public boolean isLive()
	{
		return this.live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isPaused()
	{
		return this.paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean isStreamStarted()
	{
		return this.streamStarted;
	}

	public void setStreamStarted(boolean streamStarted)
	{
		this.streamStarted = streamStarted;
	}

	public boolean isResetPlayStream()
	{
		return this.resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		this.resetPlayStream = resetPlayStream;
	}

	public long getVODStartTimeTC()
	{
		return this.vodStartTimeTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		this.vodStartTimeTC = vodStartTimeTC;
	}

	public long getVODPlayLen()
	{
		return this.vodPlayLen;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		this.vodPlayLen = vodPlayLen;
	}

	public long getVODLastTimeTC()
	{
		return this.vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		this.vodLastTimeTC = vodLastTimeTC;
	}
}
