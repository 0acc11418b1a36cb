/*
 * Drives RTPPlayer through MediaStreamRTPPlay: a client stream with an interleaved RTPStream plays
 * the same-named source stream from a shared map. Each play() call writes interleaved RTP into a
 * byte buffer, and that buffer is parsed back into whole frames. Live tests publish tiny 4-byte
 * AMF packets straight into the source, and VOD tests read a sample FLV file instead. Assertions
 * check which frames go out, in what order and with which timestamps, plus the counters and
 * sequence numbers the player keeps. All state lives in instance fields built again by setUp for
 * each test.
 */
package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerGeneric;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaReaderFLV;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

public class RTPPlayerTest
{
	/** One AMFPacket as read back from the RTP packets that carried it. */
	static class Frame
	{
		/**
		 * Channel, seq and ts are overwritten by every RTP packet, so they end up holding the
		 * values from the frame's last, marker-carrying packet.
		 */
		int channel;
		int seq;
		long ts;
		byte[] payload;
	}

	private MediaStreamMap streams = new MediaStreamMap();
	/**
	 * Client and source share the name "cam" because the player looks up the map entry named after
	 * the client; a client named "none" finds nothing.
	 */
	private MediaStream client = new MediaStream("cam");
	private MediaStream source = new MediaStream("cam");
	private RTPStream rtpStream = new RTPStream(new RTPSession());
	private MediaStreamRTPPlay play = new MediaStreamRTPPlay();
	/**
	 * Counters filled by the player; the tests read index 2 after a live play and index 7 after
	 * dropping frames.
	 */
	private long[] streamBytes = new long[8];
	private MediaReaderFLV reader;
	private boolean stopped = false;

	@Before
	public void setUp()
	{
		this.client.setStreams(this.streams);
		this.client.setRTPStream(this.rtpStream);
		this.streams.addStream(this.source);
		// Video goes out on interleave channel 0 and audio on channel 2, which is how sent() tells
		// them apart.
		this.rtpStream.setVideoTrack(track(96, 0));
		this.rtpStream.setAudioTrack(track(97, 2));
		this.rtpStream.setLive(true);
		this.rtpStream.setStreamStarted(true);
		// init runs last, so the player sees the map and the tracks already in place.
		this.play.init(this.client, this.streams);
	}

	private static RTPTrack track(int payloadType, int channel)
	{
		// a 1000 Hz clock makes RTP timestamps equal the timecodes
		RTPTrack track = new RTPTrack(payloadType, 1000, payloadType);
		track.setRTPPacketizer(new RTPPacketizerGeneric());
		track.setInterleaved(true);
		track.setInterleavedChannel(channel);
		return track;
	}

	/**
	 * Type 9 is FLV video and 8 is audio; a second byte of 0 marks a codec config packet, which
	 * sent() labels "cfg".
	 */
	private void publish(int type, int firstByte, int secondByte, long tc)
	{
		AMFPacket packet = new AMFPacket(type, 0, 4);
		packet.setData(new byte[] { (byte) firstByte, (byte) secondByte, 0, 0 });
		packet.setAbsTimecode(tc);
		this.source.addPacket(packet);
	}

	/**
	 * Switches the stream to file playback with a play length in milliseconds, -1 for none, and
	 * records when the client is stopped.
	 */
	private void vod(long playLen) throws Exception
	{
		this.reader = new MediaReaderFLV(new File("src/test/resources/sample.flv"));
		this.rtpStream.setLive(false);
		this.rtpStream.setMediaReader(this.reader);
		this.rtpStream.setVODPlayLen(playLen);
		this.client.addActionListener(new IMediaStreamActionNotify()
		{
			public void onStop(IMediaStream stream)
			{
				stopped = true;
			}
		});
	}

	private List<Frame> play()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A single call writes everything that is due, and the returned length has to match the
		// bytes actually written.
		int len = this.play.getInternalPlayer().play(out, null, null, null, this.streamBytes);
		assertEquals(out.size(), len);
		return parse(out.toByteArray());
	}

	/**
	 * Each chunk is '$', a channel byte and a 16-bit length, followed by an RTP packet whose
	 * 12-byte header is version 2 with no CSRCs, then marker bit, sequence, timestamp and SSRC;
	 * payloads gather until a marker packet closes the frame.
	 */
	private static List<Frame> parse(byte[] bytes)
	{
		List<Frame> frames = new ArrayList<Frame>();
		ByteBuffer in = ByteBuffer.wrap(bytes);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		while (in.hasRemaining())
		{
			assertEquals('$', in.get());
			Frame frame = new Frame();
			frame.channel = in.get();
			ByteBuffer rtp = ByteBuffer.wrap(new byte[in.getShort()]);
			in.get(rtp.array());
			assertEquals(0x80, rtp.get() & 0xff);
			boolean marker = (rtp.get() & 0x80) != 0;
			frame.seq = rtp.getShort() & 0xffff;
			frame.ts = rtp.getInt();
			rtp.getInt();
			// After the 12 header bytes, remaining() equals the payload length, so the copy starts
			// at offset 12.
			payload.write(rtp.array(), 12, rtp.remaining());
			if (marker)
			{
				frame.payload = payload.toByteArray();
				payload.reset();
				frames.add(frame);
			}
		}
		return frames;
	}

	/**
	 * For example, a video config at 40 and an audio frame at 50 yield "V40cfg A50".
	 */
	private static String sent(List<Frame> frames)
	{
		StringBuilder text = new StringBuilder();
		for (Frame frame : frames)
			text.append(frame.channel == 0 ? " V" : " A").append(frame.ts).append(frame.payload[1] == 0 ? "cfg" : "");
		return text.toString().trim();
	}

	@Test
	public void livePlaySendsCodecConfigThenOnlyNewPackets()
	{
		publish(9, 0x17, 0, 0);
		publish(8, 0xaf, 0, 0);
		publish(9, 0x17, 1, 0);
		publish(8, 0xaf, 1, 10);
		publish(9, 0x27, 1, 40);
		publish(8, 0xaf, 1, 50);
		// Config packets carry the timecode of the first frame sent after them, and V0 and A10 are
		// skipped because playback starts at the newest frames.
		assertEquals("V40cfg V40 A50cfg A50", sent(play()));
		// 4 + 4 equals two of the four 4-byte payloads that were sent.
		assertEquals(4 + 4, this.streamBytes[2]);

		publish(9, 0x27, 1, 80);
		publish(8, 0xaf, 1, 90);
		assertEquals("V80 A90", sent(play()));

		MediaStream other = new MediaStream("none");
		other.setStreams(this.streams);
		other.setRTPStream(this.rtpStream);
		MediaStreamRTPPlay otherPlay = new MediaStreamRTPPlay();
		otherPlay.init(other, this.streams);
		// With no source named "none" in the map, play writes nothing and returns 0.
		assertEquals(0, otherPlay.getInternalPlayer().play(new ByteArrayOutputStream(), null, null, null, this.streamBytes));
	}

	@Test
	public void targetSeqPicksTheFirstPacket()
	{
		for (int tc = 0; tc < 100; tc += 10)
			publish(8, 0xaf, 1, tc);
		this.play.setRTPTargetAudioPacketSeq(5);
		// Of ten audio packets, target sequence 5 makes A40, the fifth one published, the first
		// frame sent.
		assertEquals("A40 A50 A60 A70 A80 A90", sent(play()));
	}

	@Test
	public void receiveSwitchesSkipAudioAndResumeVideoAtKeyFrame()
	{
		publish(9, 0x17, 1, 0);
		publish(8, 0xaf, 1, 10);
		assertEquals("V0 A10", sent(play()));
		this.client.setReceiveAudio(false);
		publish(9, 0x27, 1, 20);
		publish(8, 0xaf, 1, 30);
		// With audio off, A30 is dropped while video keeps flowing.
		assertEquals("V20", sent(play()));
		this.client.setReceiveAudio(true);
		this.client.setReceiveVideo(false);
		publish(9, 0x27, 1, 40);
		publish(8, 0xaf, 1, 50);
		assertEquals("A50", sent(play()));
		this.client.setReceiveVideo(true);
		publish(9, 0x27, 1, 60);
		publish(9, 0x17, 1, 70);
		publish(9, 0x27, 1, 80);
		// Once video is back on, the inter frame V60 is held back until the key frame V70 arrives.
		assertEquals("V70 V80", sent(play()));
	}

	@Test
	public void vodPlayIsPacedAndStopsAtPlayLength() throws Exception
	{
		// Throughout the loop, no frame's timestamp may run ahead of wall-clock time since start;
		// the 10-second cap keeps the test from hanging if no stop ever comes.
		vod(300);
		final List<String> events = new ArrayList<String>();
		Logger.getLogger(ModuleCore.class.getName()).addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				events.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		long start = System.currentTimeMillis();
		assertEquals("V0cfg A0cfg A0", sent(play()));
		while (!this.stopped && System.currentTimeMillis() - start < 10000)
		{
			Thread.sleep(20);
			List<Frame> frames = play();
			long elapsed = System.currentTimeMillis() - start;
			for (Frame frame : frames)
				assertTrue(frame.ts <= elapsed);
		}
		assertTrue(this.stopped);
		// The stop is logged through the ModuleCore logger with status 200.
		assertTrue(events.get(0).contains("stream:cam category:stream event:stop status:200"));
		assertTrue(this.rtpStream.getVODLastTimeTC() >= 300);
		// Once stopped, play sends nothing more.
		assertEquals(0, play().size());
	}

	@Test
	public void peekedPacketsAreSentByTheNextPlay() throws Exception
	{
		vod(-1);
		play();
		RTPPlayer player = this.play.getInternalPlayer();
		List<AMFPacket> peeked = player.peekVODPackets(this.rtpStream, 300);
		// A second peek returns the same number of packets, so peeking does not consume the
		// reader.
		assertEquals(peeked.size(), player.peekVODPackets(this.rtpStream, 300).size());
		assertTrue(peeked.get(peeked.size() - 1).getAbsTimecode() > 200);
		// Resetting the throttle lets the next play send far enough to cover the peeked packets,
		// which must come out first and byte for byte.
		player.resetVODThrottling(0);
		List<Frame> frames = play();
		for (int i = 0; i < peeked.size(); i++)
			assertArrayEquals(peeked.get(i).getData(), frames.get(i).payload);
	}

	@Test
	public void pauseSendsNothingAndResetStartsAgain() throws Exception
	{
		vod(-1);
		IMediaReaderStreamPosition start = this.reader.getStreamPosition();
		this.rtpStream.setPaused(true);
		// A paused play does not advance the reader: unpausing still begins with the start-of-file
		// configs.
		assertEquals(0, play().size());
		this.rtpStream.setPaused(false);
		assertEquals("V0cfg A0cfg A0", sent(play()));
		this.play.getInternalPlayer().resetVODThrottling(0);
		List<Frame> frames = play();
		assertTrue(frames.get(frames.size() - 1).ts > 400);

		this.rtpStream.setResetPlayStream(true);
		this.reader.setStreamPosition(start);
		// The reset flag makes the player start over with configs from the moved reader position
		// and then clears itself.
		assertEquals("V0cfg A0cfg A0", sent(play()));
		assertFalse(this.rtpStream.isResetPlayStream());
	}

	@Test
	public void nextSequenceNumbersFollowWhatWasSent()
	{
		publish(9, 0x17, 1, 0);
		publish(8, 0xaf, 1, 10);
		List<Frame> frames = play();
		RTPPlayer player = this.play.getInternalPlayer();
		// The next sequence is the last one sent plus 1, wrapped to 16 bits.
		assertEquals((frames.get(0).seq + 1) & 0xffff, player.getNextVideoSequence());
		assertEquals((frames.get(1).seq + 1) & 0xffff, player.getNextAudioSequence());
		this.rtpStream.setVideoTrack(null);
		this.rtpStream.setAudioTrack(null);
		// With no tracks, both getters fall back to 1.
		assertEquals(1, player.getNextVideoSequence());
		assertEquals(1, player.getNextAudioSequence());
	}

	@Test
	public void laggingClientGetsInterAndDisposableFramesDropped()
	{
		RTPWriteListener listener = this.rtpStream.getSession().getRTPWriteListener();
		publish(9, 0x17, 1, 0);
		publish(8, 0xaf, 1, 10);
		play();
		// all of the first round has reached the client
		listener.onWrite(100);
		listener.getLastTracker().addSent(100);
		for (int tc = 100; tc <= 2500; tc += 100)
			publish(9, 0x27, 1, tc);
		assertEquals(25, play().size());
		// nothing of this round has reached the client
		listener.onWrite(500);
		publish(9, 0x27, 1, 2600);
		publish(9, 0x37, 1, 2700);
		publish(9, 0x17, 1, 2800);
		publish(8, 0xaf, 1, 2810);
		// Against a lagging client, the inter frame at 2600 and the disposable one at 2700 are
		// dropped, while the key frame and the audio still go out; index 7 then counts those two
		// drops.
		assertEquals("V2800 A2810", sent(play()));
		assertEquals(2, this.streamBytes[7]);
	}

	@Test
	public void receiveVideoFPSMinusThreeSendsKeyFramesOnly()
	{
		this.client.setReceiveVideoFPS(-3);
		publish(9, 0x17, 1, 0);
		publish(8, 0xaf, 1, 10);
		assertEquals("V0 A10", sent(play()));
		publish(9, 0x27, 1, 20);
		publish(9, 0x37, 1, 30);
		publish(9, 0x17, 1, 40);
		publish(9, 0x27, 1, 50);
		// Receive FPS -3 lets only key frames through, dropping the inter frames at 20 and 50 and
		// the disposable frame at 30.
		assertEquals("V40", sent(play()));
	}

	@Test
	public void streamTrackCarriesAudioAndVideo()
	{
		this.rtpStream.setVideoTrack(null);
		this.rtpStream.setAudioTrack(null);
		// A single stream track carries both media on channel 0, so audio continues the video's
		// sequence numbers.
		this.rtpStream.setStreamTrack(track(96, 0));
		publish(9, 0x17, 1, 0);
		publish(8, 0xaf, 1, 10);
		List<Frame> frames = play();
		assertEquals(2, frames.size());
		assertEquals(0x17, frames.get(0).payload[0]);
		assertEquals((byte) 0xaf, frames.get(1).payload[0]);
		assertEquals((frames.get(0).seq + 1) & 0xffff, frames.get(1).seq);
	}
}
