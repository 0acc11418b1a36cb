/*
 * Media stream play object for RTP that installs an RTPPlayer as its player and forwards target
 * audio and video packet sequence numbers to it; getInternalPlayer returns that same player.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamRTPPlay()
	{
		super();
		player = new RTPPlayer(this);
	}

	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		((RTPPlayer) player).setRTPTargetAudioPacketSeq(rtpTargetAudioPacketSeq);
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		((RTPPlayer) player).setRTPTargetVideoPacketSeq(rtpTargetVideoPacketSeq);
	}
	
	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer) player;
	}
}
