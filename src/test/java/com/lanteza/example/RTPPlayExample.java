/*
 * Wires a client MediaStream with interleaved video and audio tracks into a MediaStreamRTPPlay,
 * reads the whole file into memory once, then loops every 40 ms, calling the play object's player
 * to write into out. Live mode feeds packets into a separate source stream once wall-clock time
 * reaches their timecode. VOD mode gives the RTPStream a second reader over the same file. Each
 * round's returned byte count is reported to the session's write listener as one write, all of it
 * sent at once.
 */
package com.lanteza.example;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerGeneric;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaReaderFLV;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the RTSP server's part: plays an FLV file over interleaved RTP into an output file, as VOD
 * from the file or, with "live", as a stream published from the file at the file's own pace.
 * Usage: RTPPlayExample in.flv out.rtp [live]
 */
public class RTPPlayExample
{
	private static boolean stopped = false;

	public static void main(String[] args) throws Exception
	{
		File file = new File(args[0]);
		// No third argument, or any value other than live, selects VOD.
		boolean live = args.length > 2 && args[2].equals("live");

		RTPStream rtpStream = new RTPStream(new RTPSession());
		rtpStream.setVideoTrack(track(96, 90000, 0));
		rtpStream.setAudioTrack(track(97, 22050, 2));
		MediaStreamMap streams = new MediaStreamMap();
		MediaStream client = new MediaStream("sample");
		client.setStreams(streams);
		client.setRTPStream(rtpStream);
		client.addActionListener(new IMediaStreamActionNotify()
		{
			public void onStop(IMediaStream stream)
			{
				stopped = true;
			}
		});
		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(client, streams);

		List<AMFPacket> filePackets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		// No limit, so the whole file is read; the reader used here is discarded after this one
		// call.
		cursor.getWriteControl().setMaxTC(Long.MAX_VALUE);
		// The byte counts from this pass go into a throwaway array and are never reported.
		new MediaReaderFLV(file).writePackets(filePackets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		// Registered under the same name, sample, as the client stream.
		MediaStream source = new MediaStream("sample");
		if (live)
		{
			streams.addStream(source);
			rtpStream.setLive(true);
		}
		else
		{
			rtpStream.setMediaReader(new MediaReaderFLV(file));
			// An FLV with no tags throws IndexOutOfBoundsException here, since the last packet is
			// read.
			rtpStream.setVODPlayLen(filePackets.get(filePackets.size() - 1).getAbsTimecode());
		}
		rtpStream.setStreamStarted(true);

		RTPWriteListener listener = rtpStream.getSession().getRTPWriteListener();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1]));
		long[] streamBytes = new long[8];
		long written = 0;
		long start = System.currentTimeMillis();
		int published = 0;
		while (!stopped)
		{
			long elapsed = System.currentTimeMillis() - start;
			// Publishes every packet due by the elapsed ms, so a file lasting 5000 ms takes about
			// 5 seconds to publish.
			while (live && published < filePackets.size() && filePackets.get(published).getAbsTimecode() <= elapsed)
				source.addPacket(filePackets.get(published++));
			// The return is taken as the bytes written this round, while streamBytes collects the
			// totals across rounds.
			int len = play.getInternalPlayer().play(out, null, null, null, streamBytes);
			if (len > 0)
			{
				// the whole round leaves at once
				listener.onWrite(len);
				// The tracker just swapped out by onWrite gets its full size as sent.
				listener.getLastTracker().addSent(len);
				written += len;
			}
			// Live play ends in the round that publishes the last packet, after one play call. VOD
			// ends only when onStop sets stopped.
			if (live && published == filePackets.size())
				break;
			Thread.sleep(40);
		}
		out.close();
		// Index 7 holds dropped video packets; 0 to 3 hold the audio and video bytes and counts.
		System.out.println("written: " + written + " bytes; audio: " + streamBytes[1] + " packets, " + streamBytes[0] + " bytes; video: " + streamBytes[3] + " packets, " + streamBytes[2] + " bytes; video dropped: " + streamBytes[7] + " packets");
	}

	private static RTPTrack track(int payloadType, int clockRate, int channel)
	{
		// The SSRC is derived from the payload type: 96000 for video and 97000 for audio.
		RTPTrack track = new RTPTrack(payloadType, clockRate, payloadType * 1000);
		track.setRTPPacketizer(new RTPPacketizerGeneric());
		track.setInterleaved(true);
		track.setInterleavedChannel(channel);
		return track;
	}
}
