/*
 * Paces packets from a live source stream or a VOD media reader into RTP packetizers for one
 * client. playAll does the work: under the lock it picks the packet list, the start index and a
 * throttling level, then sends packets one at a time, retaking the lock for each, and finally
 * flushes the packetizers. VOD reads are capped by a timecode derived from wall-clock time since
 * start, with cursor state created lazily by startVODStreaming and cleared by resetInternal. When
 * a track is interleaved, LiveTracker records passed through the session's write listener report
 * how far the client lags, which sets how many frames are dropped.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// Set after super.init so these values win over whatever the parent init set, and playback
		// may begin without waiting for a key frame.
		this.waitForKeyFrame = false;
		this.isEnhancedSeekCapable = false;
	}
	
	public RTPPlayer(IMediaStreamPlay mediaStream)
	{
		super(mediaStream);
	}
	
	/**
	 * Reports success without doing anything; packets are sent through the play overloads further
	 * down.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}
	
	/**
	 * Target RTP sequence numbers for the instant-on start choice in playAll; -1 means no target,
	 * and resetInternal puts both back to -1.
	 */
	private long rtpTargetAudioPacketSeq = -1;
	private long rtpTargetVideoPacketSeq = -1;
	
	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}
	
	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}
	
	/**
	 * Resolves the video track (the shared stream track if present, else the stream's video track)
	 * and returns its packetizer's next sequence number, or 1 when there is no video packetizer.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtPStream = this.stream.getParent().getRTPStream();
		RTPTrack videoTrack=null;
		RTPTrack audioTrack=null;
		IRTPPacketizer vidPacketizer = null;
		IRTPPacketizer audPacketizer = null;

		RTPTrack streamTrack = rtPStream.getStreamTrack();
		if(streamTrack!=null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtPStream.getVideoTrack();
			audioTrack = rtPStream.getAudioTrack();
		}
		
		
		if (videoTrack!=null)
			vidPacketizer = videoTrack.getRTPPacketizer();
		if (audioTrack!=null)
			audPacketizer = audioTrack.getRTPPacketizer();
		int seq = 1;
		if (vidPacketizer!=null)
			seq = vidPacketizer.getNextSequence();
		
		return seq;
	}
	
	/**
	 * Same resolution as getNextVideoSequence, but reads the audio track's packetizer and returns
	 * 1 when it is missing.
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtPStream = this.stream.getParent().getRTPStream();
		RTPTrack videoTrack=null;
		RTPTrack audioTrack=null;
		IRTPPacketizer vidPacketizer = null;
		IRTPPacketizer audPacketizer = null;

		RTPTrack streamTrack = rtPStream.getStreamTrack();
		if(streamTrack!=null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtPStream.getVideoTrack();
			audioTrack = rtPStream.getAudioTrack();
		}
		
		if (videoTrack!=null)
			vidPacketizer = videoTrack.getRTPPacketizer();
		if (audioTrack!=null)
			audPacketizer = audioTrack.getRTPPacketizer();
		int seq = 1;
		if (audPacketizer!=null)
			seq = audPacketizer.getNextSequence();
		
		return seq;
	}
	
	/**
	 * Clears the sequence targets and all VOD cursor state before the parent reset, so the next
	 * VOD read builds a fresh cursor in startVODStreaming and playAll restarts its clock from the
	 * current time.
	 */
	protected void resetInternal(boolean paused, boolean isSeek)
	{
		synchronized(lock)
		{
			this.rtpTargetAudioPacketSeq = -1;
			this.rtpTargetVideoPacketSeq = -1;
			
			this.vodStartTimeRT = -1;
			this.vodStartTimeTC = -1;
			this.vodLastMaxTC = -1;
			this.flvCursor = null;
			this.playSizes = null;
			this.control = null;
			this.results = null;
		
			super.resetInternal(paused, isSeek);
		}
	}
	
	/**
	 * Wall-clock time in ms when VOD play started; playAll sets it on first use while it is
	 * negative.
	 */
	private long vodStartTimeRT = -1;
	/**
	 * VOD timecode that play began from; paired with vodStartTimeRT to pace reads.
	 */
	private long vodStartTimeTC = -1;
	/**
	 * Highest timecode cap given to the reader so far; -1 until the first read.
	 */
	private long vodLastMaxTC = -1;
	private PlaylistCursor flvCursor = null;
	/**
	 * Eight-slot array passed to writePackets together with the cursor.
	 */
	private long[] playSizes = null;
	private PlaylistWriteControl control = null;
	private PlaylistReaderWriteResults results = null;
	private long playCount = 0;
	
	/**
	 * Builds the VOD cursor, its write control and results only while none exist, so repeated
	 * calls keep the same cursor. It also turns off buffer-fill waiting, instant-on and key frame
	 * waiting for this player.
	 */
	protected void startVODStreaming(RTPStream rtPStream)
	{
		synchronized(lock)
		{
			if (flvCursor == null)
			{
				vodStartTimeTC = rtPStream.getVODStartTimeTC();
				vodLastMaxTC = -1;
				playLen = rtPStream.getVODPlayLen();
				flvCursor = new PlaylistCursor();
				playSizes = new long[8];
				control = flvCursor.getWriteControl();
				results = flvCursor.getWriteResults();
				waitForBufferFill = false;
				instantOn = false;
				waitForKeyFrame = false;
			}
		}
	}
	
	/**
	 * Reads up to period ms past the last allowed timecode, or past the start timecode if none is
	 * set yet. For example, a last max of 5000 and a period of 1000 give a max TC of 6000.
	 * This max TC stays set on control until playAll sets it again.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtPStream, long period)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		synchronized(lock)
		{
			// Ensures the cursor and its control exist before the cap is set on them.
			startVODStreaming(rtPStream);
			
			// how much time do we want to process?
			long startTime = 0;
			if (vodLastMaxTC >= 0)
				startTime = vodLastMaxTC;
			else
				startTime = vodStartTimeTC;

			control.setMaxTC(startTime + period);
			
			IMediaReader reader = rtPStream.getMediaReader();
			// The reader position is saved here and put back after writePackets, so this peek does
			// not move the reader on.
			IMediaReaderStreamPosition position = reader.getStreamPosition();
			reader.writePackets(packets, flvCursor, control, results, playSizes, null);
			reader.setStreamPosition(position);
			
		}
		return packets;
	}

	/**
	 * Rebases the VOD clock: the start timecode becomes the last cap if one was set, else tc, and
	 * the start time is backdated 500 ms. For example, with vodLastMaxTC 8000, a playAll 100 ms
	 * later allows timecodes up to 8000 + 600 = 8600.
	 */
	public void resetVODThrottling(long tc)
	{
		synchronized(lock)
		{
			if (vodLastMaxTC >= 0)
				this.vodStartTimeTC = vodLastMaxTC;
			else
				this.vodStartTimeTC = tc;
			this.vodStartTimeRT = System.currentTimeMillis()-500;
		}
	}
	
	/**
	 * Returns the bytes the packetizers wrote, or 0 when the stream is closed, the playlist has
	 * ended, nothing is ready or the first phase fails. streamBytes needs eight slots: audio bytes
	 * and count in 0 and 1, video in 2 and 3, data in 4 and 5, skipped video in 6 and 7.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj amfObj, AMFObj resObj, AMFObj pauseMsg, long[] streamBytes)
	{
		int writeLen = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		if (this.playlistEnd)
			return 0;

		RTPStream rtPStream = this.stream.getParent().getRTPStream();
		
		RTPSession rtpSession = rtPStream.getSession();
		
		List<AMFPacket> packets = null;

		AMFPacket nextKeyFrame = null;

		boolean isLive = false;
		long curTime = System.currentTimeMillis();
		boolean sendByInterleaved = false;
		int audCount = 0;
		int vidCount = 0;
	    
		RTPTrack videoTrack=null;
		RTPTrack audioTrack=null;
		IRTPPacketizer vidPacketizer = null;
		IRTPPacketizer audPacketizer = null;

		// A stream track, when present, stands for both audio and video; otherwise each medium has
		// its own track.
		RTPTrack streamTrack = rtPStream.getStreamTrack();
		if(streamTrack!=null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtPStream.getVideoTrack();
			audioTrack = rtPStream.getAudioTrack();
		}
		
		
		// Interleaved delivery is used if either track is interleaved; that turns on the tracker
		// feedback and tracker bookkeeping below.
		if (videoTrack!=null)
		{
			vidPacketizer = videoTrack.getRTPPacketizer();
			if(videoTrack.isInterleaved())
				sendByInterleaved = true;
		}
		if (audioTrack!=null)
		{
			audPacketizer = audioTrack.getRTPPacketizer();
			if(audioTrack.isInterleaved())
				sendByInterleaved = true;
		}

		
		RTPWriteListener rtpWriteListener = null;

		long lastWriteTC = -1;
		// Bitmask of video frames to send: 7 sends all, and lag lowers it to 3, 1 or 0 for
		// testVideoFrame.
		int sendPackets = 7; // normal
		boolean dropAudio = false;
		long tcOffset = 0;

		AMFPacket videoKeyFrame = null;

		LiveTracker liveTracker = null;
		
		// Key under which this stream's LiveTracker is stored on and read from RTP response
		// trackers.
		String trackerName = "stream" + this.stream.getParent().getSrc();

		int packetIdx = 0;
		int packetLen = 0;
		// Stays true unless the first phase reaches its end; then the method returns 0 without
		// sending.
		boolean noPackets = true;

		synchronized (this.lock)
		{
			// Leaving this labelled block with break guard skips the send phase, because noPackets
			// is then still true.
			guard:
			{
				try
				{
					
					// reset play stream
					if (rtPStream.isResetPlayStream())
					{
						// A pending reset request clears all play state first and is then
						// acknowledged.
						this.resetInternal(true, false);
						rtPStream.setResetPlayStream(false);
					}
					
					isLive = rtPStream.isLive();

					boolean isPaused = rtPStream.isPaused();
					boolean isStreamStarted = rtPStream.isStreamStarted();
					// Live play needs a source stream; VOD reads from the stream's media reader
					// instead.
					if (!isPaused && isStreamStarted && (!isLive || stream != null))
					{
						// check for VOD start timecodes
						if (vodStartTimeRT < 0)
							vodStartTimeRT = curTime;
						if (isLive)
						{
							packets = this.getPlayPackets(stream);
							nextKeyFrame = stream.getLastKeyFrame(); // last key frame
						}
						else
						{
							startVODStreaming(rtPStream);
							// VOD pacing: the cap is the start timecode plus wall-clock time since
							// start. For example, start TC 10000 with 2000 ms elapsed allows
							// timecodes up to 12000.
							long allowedPlayTC = vodStartTimeTC + (curTime - vodStartTimeRT);
							control.setMaxTC(allowedPlayTC);
							vodLastMaxTC = allowedPlayTC;
							packets = new ArrayList<AMFPacket>();
							rtPStream.getMediaReader().writePackets(packets, flvCursor, control, results, playSizes, null);
						}

						if (packets != null)
						{
							packetLen = packets.size();
							// bufferEmptyOnce set here later keeps instant-on from running unless
							// waitForBufferFill is also set.
							if (packetLen <= 0)
							{
								// stream not ready do not change anything
								this.bufferEmptyOnce = true;
							}
							else
							{
								if(sendFirstKeyFrame)
								{
									// need first set of stream parameters
									this.lastReceiveAudio = this.stream.getParent().isReceiveAudio();
									this.lastReceiveVideo = this.stream.getParent().isReceiveVideo();
								}
								if(sendByInterleaved)
								{
									rtpWriteListener = rtpSession.getRTPWriteListener();
								}
								
								AMFPacket testPacket = packets.get(0);
								// Before the first key frame is sent, wait until the buffered
								// timecode span reaches min(bufferTime, maximumLiveLatency). For
								// example, 3000 and 2000 give 2000 ms, so a list spanning 1500 ms
								// sends nothing yet. Once waiting has lasted longer than that
								// limit and no buffer key frame is required, play starts anyway.
								if (this.waitForBufferFill && this.sendFirstKeyFrame)
								{
									boolean testBuffer = true;
									long maxWaitLen = Math.min(this.stream.getParent().getBufferTime(), this.maximumLiveLatency);
									if (this.waitForBufferFillStarTime == -1)
										this.waitForBufferFillStarTime = curTime;
									else
									{
										if (curTime - this.waitForBufferFillStarTime > maxWaitLen && !this.waitForBufferKeyFrame)
										{
											testBuffer = false; // let it start playing
										}
									}

									// A limit of 0 turns the span test off.
									if (testBuffer && maxWaitLen > 0)
									{
										long bufferTCLen = packets.get(packetLen - 1).getAbsTimecode() - testPacket.getAbsTimecode();
										if (bufferTCLen < maxWaitLen)
										{
											break guard;
										}
										else if (!this.waitForBufferKeyFrame || nextKeyFrame != null)
										{
											// video buffer and audio buffer match up
										}
										else
										{
											// A key frame is required but the stream reports none:
											// hold off once more than two video packets (type 9)
											// are buffered.
											int videoCnt = 0;
											for (int i = 0; i < packetLen; i++)
											{
												AMFPacket packet = packets.get(i);
												if (packet.getType() == 9 && ++videoCnt > 2)
													break;
											}

											if (videoCnt > 2)
											{
												break guard;
											}
										}
									}
								}

								long seq = testPacket.getSeq();

								packetIdx = 0;

								// live: skip the packets that were already sent
								if (isLive)
								{
									// Skip packets at or before lastSeq. For example, a first seq
									// of 100 and lastSeq 104 give index 5, the packet with seq
									// 105; an index past the list means nothing new, so nothing is
									// sent.
									packetIdx = lastSeq == -1 ? 0 : (int) (lastSeq - seq + 1);
									if (packetIdx < 0)
										packetIdx = 0;
									if (packetIdx >= packetLen)
										break guard;
								}

								// Instant-on start: scan audio and video packets from newest to
								// oldest to choose where to begin, replacing the index set above.
								if ((!this.bufferEmptyOnce || this.waitForBufferFill) && this.instantOn && this.sendFirstKeyFrame)
								{
									long endTC = -1;
									int offset = -1;
									this.trackerBufferTime = 0;
									long maxBuffer = 0L;
									for (int i = packetLen - 1; i >= 0; i--)
									{
										AMFPacket packet = packets.get(i);
										int packetType = packet.getType();
										if (packetType != 9 && packetType != 8)
											continue;

										long timecode = packet.getAbsTimecode();
										long curSeq = packet.getSeq();

										// The newest media packet sets endTC and cannot itself
										// become the start.
										if (endTC == -1)
											endTC = timecode;
										else
										{
											// trackerBufferTime follows the span from endTC back
											// to the current packet until a start is chosen, so it
											// ends as the span that will be played.
											if (offset == -1)
												this.trackerBufferTime = endTC - timecode;

											if (offset == -1)
											{
												// With targets set, start at the newest packet whose
												// sequence is at or below each target that is not
												// negative.
												if(rtpTargetAudioPacketSeq >= 0 || rtpTargetVideoPacketSeq >= 0)
												{
													if((rtpTargetAudioPacketSeq < 0 || curSeq<=rtpTargetAudioPacketSeq) && (rtpTargetVideoPacketSeq < 0 || curSeq<=rtpTargetVideoPacketSeq))
													{
														offset = i;
													}
												}
												else if (endTC - timecode > maxBuffer)
												{
													// Without targets, maxBuffer of 0 picks the first
													// packet whose timecode is older than endTC.
													offset = i;
												}
											}
										}

										// Each video key frame met during the scan replaces
										// videoKeyFrame, so it ends as the oldest one scanned.
										if (packetType == 9)
										{
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												videoKeyFrame = packet;
											}
										}

										if (offset != -1)
											break;
									}
									// No packet qualified: start from the beginning of the list.
									if (offset < 0)
										offset = 0;
									packetIdx = offset;
								}

								// gap in the live sequence: wait for the next key frame
								if (isLive && packetIdx == 0 && lastSeq != -1)
								{
									// A live list that does not follow on from lastSeq means
									// packets were missed, so video resumes at a key frame.
									if (packets.get(packetIdx).getSeq() != lastSeq + 1)
										this.waitForKeyFrame = true;
								}
								
								if (sendByInterleaved)
								{
									// Feedback from the last response written: the LiveTracker
									// stored under trackerName tells how much of that response was
									// delivered.
									RTPResponseTracker tracker = rtpWriteListener.getLastTracker();
									LiveTracker nextTracker = tracker == null ? null : (LiveTracker) tracker.getInfo(trackerName);
									if (nextTracker != null && this.lastSentLiveTracker != null)
									{
										// Only trackers from after the first key frame was sent
										// count, since trackerStartSeq is set at that point.
										if (nextTracker.trackerSeq >= this.trackerStartSeq)
										{
											long sent = tracker.getSent();
											long total = tracker.getSize();
											// Interpolates the timecode the client has reached
											// from the share of bytes sent. For example, firstTC
											// 1000, lastTC 2000 and 300 of 600 bytes sent give
											// 1500.
											long seekTC = nextTracker.firstTC + (nextTracker.lastTC - nextTracker.firstTC) * sent / total;

											long endTC = this.lastSentLiveTracker.lastTC;
											// Lag is the newest sent timecode minus that point,
											// less the buffer time. For example, 4000 - 1500 - 500
											// = 2000, which is checked against the behind
											// thresholds to drop audio and narrow the video mask.
											tcOffset = (endTC - seekTC) - this.trackerBufferTime;
											if (tcOffset > this.behindDropAudio)
											{
												dropAudio = true;
											}
											if (tcOffset > this.behindDropKFrames)
											{
												sendPackets = 0;
											}
											else if (tcOffset > this.behindDropPFrames)
											{
												sendPackets = 0x01;
											}
											else if (tcOffset > this.behindDropDFrames)
											{
												sendPackets = 0x03;
											}

											// The change is logged against the throttled value,
											// which lastTCFilter keeps even when throttling is
											// disabled just below.
											if (lastTCFilter != sendPackets)
											{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug("Filter[" + trackerName + "]: filter:(" + lastTCFilter + "-" + sendPackets + ") offset:" + tcOffset + " sentTC:" + this.lastSentLiveTracker.lastTC + " receivedTC:" + nextTracker.lastTC + " bufferTime:" + this.trackerBufferTime + " tc:" + this.lastTC);
											}
											lastTCFilter = sendPackets;

											// disable low bandwidth throttling
											if (this.disableLowBandwidthThrottling)
												sendPackets = 0x07;
										}
									}
								}
								lastTCOffset = tcOffset;
								
								int receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
								// Receive FPS values of -2 and -3 cap the mask at 3 and 1; the cap
								// of 1 also waits for a key frame.
								if(receiveVideoFPS < -1)
								{
									if (receiveVideoFPS == -2 && sendPackets==0x07)
										sendPackets = 0x03;
									else if (receiveVideoFPS == -3 && (sendPackets==0x07 || sendPackets==0x03) )
									{
										sendPackets = 0x01;
										this.waitForKeyFrame = true;
									}
								}

								// Reached only when a list was accepted, so the send phase runs.
								noPackets = false;
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any exception leaves noPackets true, so this call sends nothing and returns
					// 0.
					WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.playAll: " + e.toString());
				}
			}
		}

		if (noPackets)
			return 0;

		long lastPacketSeq = -1;
		int i = packetIdx;
		// the lock is taken again for every packet
		while (true)
		{
			// Because the lock is released between packets, a reset requested meanwhile stops the
			// loop at this check.
			synchronized (this.lock)
			{
				if (!rtPStream.isResetPlayStream() && i < packetLen)
				{
					AMFPacket amfPacket = packets.get(i);

					// Video switched back on since the last packet restarts video at a key frame.
					if(this.lastReceiveVideo!=this.stream.getParent().isReceiveVideo() && this.stream.getParent().isReceiveVideo())
						this.waitForKeyFrame=true;

					long absTC = amfPacket.getAbsTimecode();
					long amfTC = 0;
					int amfPacketType = amfPacket.getType();
					boolean sendPacket = false;
					switch (amfPacketType)
					{
						// Audio (type 8) is skipped when the client does not receive audio or lag
						// dropped it.
						case 8:
						{
							if (!this.stream.getParent().isReceiveAudio() || dropAudio)
								break;
							amfTC = absTC;
							this.lastTC = amfTC;
							this.lastAudioTC = amfTC;

							streamBytes[0] += amfPacket.getSize();
							streamBytes[1] += 1;

							sendPacket = true;
							break;
						}
						case 9:
						{
							if (!this.stream.getParent().isReceiveVideo())
								break;
							int firstByte = amfPacket.getFirstByte();
							// With a reduced mask, testVideoFrame decides from the frame's first
							// byte; rejected frames only count in slots 6 and 7.
							boolean sendVideo = sendPackets == 0x07;
							if (!sendVideo)
							{
								sendVideo = this.testVideoFrame(sendPackets, firstByte);
							}
							if (sendVideo)
							{
								// While waiting for a key frame, other video frames are skipped;
								// the first key frame clears the wait.
								if (this.waitForKeyFrame)
								{
									if (!FLVUtils.isVideoKeyFrame(amfPacket))
										break;
									else
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug("waitForKeyFrame: found");
										this.waitForKeyFrame = false;
									}
								}

								amfTC = absTC;
								this.lastTC = amfTC;
								this.lastVideoTC = amfTC;

								streamBytes[2] += amfPacket.getSize();
								streamBytes[3] += 1;

								sendPacket = true;
							}
							else
							{
								streamBytes[6] += amfPacket.getSize();
								streamBytes[7] += 1;
							}
							break;
						}
						// Data packets (15 and 18) are counted and update lastTC, but only types 8
						// and 9 are handed to a packetizer below.
						case 15:
						case 18:
						{
							amfTC = absTC;
							this.lastTC = amfTC;
							this.lastDataTC = amfTC;

							streamBytes[4] += amfPacket.getSize();
							streamBytes[5] += 1;

							sendPacket = true;
							break;
						}
						default:
						{
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info("Info: WMSRespStreams: outputSingle: unkown packet type: " + amfPacket.getType());
						}
					}

					if (sendPacket)
					{
						// The first packet sent marks play as started and arms the play stop flag.
						if (!this.sentPlayStart)
						{
							if (this.sendPlayStop)
							{
								this.sendPlayStop = false;
							}

							this.sentPlayStart = true;
							this.sendPlayStop = true;
						}

						// update tracker
						if(sendByInterleaved)
						{
							// The tracker spans the timecodes of packets sent in this call and is
							// handed to the write listener at the end.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker(this);
								liveTracker.firstTC = absTC;
							}
							liveTracker.lastTC = absTC;
						}

						// Once per play start: write the video codec config for the key frame
						// found by the instant-on scan or, for live, the stream's last key frame.
						// Only its size is added to the video totals here; the key frame packet
						// itself is not written in this block.
						if(this.sendFirstKeyFrame)
						{
							// repeat key frame
							if (isLive && videoKeyFrame == null)
							{
								// send first key frame
								videoKeyFrame = this.getLastKeyFrame(stream);
							}
							if (!this.stream.getParent().isReceiveVideo())
								videoKeyFrame = null;

							if (videoKeyFrame != null)
							{
								if (this.sendFirstVideoFrame)
								{
									if (isLive)
									{
										AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(videoKeyFrame.getAbsTimecode());
										if (videoConfigPacket != null && vidPacketizer!=null)
											writeLen += vidPacketizer.handleAMFPacket(outStream,stream,videoTrack,videoConfigPacket,amfTC);
									}
									this.sendFirstVideoFrame = false;
								}

								streamBytes[2] += videoKeyFrame.getSize();
								streamBytes[3] += 1;
							}

							// Tracker feedback is compared from this tracker's sequence on;
							// liveTracker is not null here because it was created above whenever
							// sendByInterleaved is true.
							if(sendByInterleaved)
								trackerStartSeq = liveTracker.trackerSeq;
							this.sendFirstKeyFrame = false;

						}


						// Before the first audio or video packet is written, its codec config at
						// that timecode goes out first, live only; the flag clears either way.
						if (this.sendFirstAudioFrame || this.sendFirstVideoFrame)
						{
							if (amfPacketType == 8 && this.sendFirstAudioFrame)
							{
								if (isLive)
								{
									AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (audioConfigPacket != null && audPacketizer!=null)
										writeLen += audPacketizer.handleAMFPacket(outStream,stream,audioTrack,audioConfigPacket,amfTC);
								}
								this.sendFirstAudioFrame = false;
							}
							else if (amfPacketType == 9 && this.sendFirstVideoFrame)
							{
								if (isLive)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (videoConfigPacket != null && vidPacketizer!=null)
										writeLen += vidPacketizer.handleAMFPacket(outStream,stream,videoTrack,videoConfigPacket,amfTC);
								}
								this.sendFirstVideoFrame = false;
							}
						}


						// Only audio and video reach the packetizers; lastWriteTC keeps the last
						// written timecode for the VOD update after the loop.
						if (amfPacketType == 9)
						{
							if(vidPacketizer!=null)
								writeLen += vidPacketizer.handleAMFPacket(outStream,stream,videoTrack,amfPacket,amfTC);
							vidCount++;
							lastWriteTC = amfTC;
						}
						else if (amfPacketType == 8)
						{
							if(audPacketizer!=null)
								writeLen += audPacketizer.handleAMFPacket(outStream,stream,audioTrack,amfPacket,amfTC);
							audCount++;
							lastWriteTC = amfTC;
						}

						lastReceiveAudio = this.stream.getParent().isReceiveAudio();
						lastReceiveVideo = this.stream.getParent().isReceiveVideo();

					} // if (sendPacket)

					lastReceiveAudio = this.stream.getParent().isReceiveAudio();
					lastReceiveVideo = this.stream.getParent().isReceiveVideo();

					// Every processed packet, sent or skipped, advances lastPacketSeq, so the next
					// live call resumes after it.
					lastPacketSeq = amfPacket.getSeq();

					// Reaching playLen ends the playlist: a stop event is logged once, and later
					// playAll calls return 0. amfTC stays 0 for packets not sent.
					if (this.playLen > 0 && amfTC >= Math.round(this.playLen))
					{
						if (this.stream.getParent().isSendPlayStopLogEvent())
						{
							this.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "stop", 200, this.stream.getParent().getName());
							this.stream.getParent().notifyActionStop();
						}
						this.playlistEnd = true;
					}
					else
					{
						i++;
						continue;
					}
				}

				// frames were dropped: restart with a key frame
				if (sendPackets == 0x00 || sendPackets == 0x01)
				{
					waitForKeyFrame = true;
				}

				if (lastPacketSeq != -1)
					lastSeq = lastPacketSeq;

				// A shared stream track is flushed once through the video packetizer; otherwise
				// each packetizer flushes its own track.
				if (streamTrack != null)
				{
					writeLen += vidPacketizer.flushPackets(outStream, stream, streamTrack);
				}
				else
				{
					if (vidPacketizer != null)
						writeLen += vidPacketizer.flushPackets(outStream, stream, videoTrack);
					if (audPacketizer != null)
						writeLen += audPacketizer.flushPackets(outStream, stream, audioTrack);
				}

				// VOD records the last timecode written on the RTP stream.
				if (!isLive && lastWriteTC >= 0)
					rtPStream.setVODLastTimeTC(lastWriteTC);

				if (isDebugLog)
				{
					long now = System.currentTimeMillis();
					// Time since the previous debug-logged send; 0 for the first one.
					long sendTime = lastSendTime == -1 ? 0 : now - lastSendTime;
					lastSendTime = now;
					WMSLoggerFactory.getLogger(LivePlayer.class).debug("send[" + this.stream.getParent().getClientId() + "]: size:" + writeLen + " filter:" + sendPackets + " time:" + sendTime + " tOffset:" + tcOffset);
				}

				// Stores this call's tracker with its byte count as lastSentLiveTracker and on the
				// listener's pending tracker under trackerName, the key the feedback step reads
				// back.
				if (sendByInterleaved && liveTracker != null)
				{
					liveTracker.totalLen = writeLen;
					this.lastSentLiveTracker = liveTracker;
					rtpWriteListener.getPendingTracker().putInfo(trackerName, liveTracker);
				}
				return writeLen;
			}
		}
	}
	
	
	
 	/**
 	 * Delegates straight to playAll.
 	 */
 	public int play(IMediaStream stream, OutputStream outStream, AMFObj ping, AMFObj resObj, AMFObj pauseMsg, long[] streamBytes)
	{
		return playAll(stream, outStream, ping, resObj, pauseMsg, streamBytes);
	}
	
	/**
	 * Looks up the live source stream by the parent's name; VOD passes null and reads from its
	 * media reader. A live stream that is not found sends nothing and returns 0.
	 */
	public int play(OutputStream outStream, AMFObj ping, AMFObj resObj, AMFObj pauseMsg, long[] streamBytes)
	{
		int playLen = 0;
		if (!this.stream.getParent().isOpen())
			return 0;

		RTPStream rtPStream = this.stream.getParent().getRTPStream();
		IMediaStream stream;
		
		if (rtPStream.isLive())
		{
			stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		}
		else
		{
			stream = null;
		}

		if ( stream != null || !rtPStream.isLive())
		{
			playLen = play(stream, outStream, ping, resObj, pauseMsg, streamBytes);
		}
		return playLen;
	}
}
