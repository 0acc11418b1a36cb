/*
 * Checks that testVideoFrame accepts a video tag byte only when the mask has the bit for its frame
 * type, which is the byte's high nibble.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import org.junit.Test;

public class LivePlayerTest
{
	@Test
	public void testVideoFrameLetsThroughTheFrameTypesOfTheMask()
	{
		LivePlayer player = new LivePlayer(null);
		assertTrue(player.testVideoFrame(0x01, 0x17));
		assertFalse(player.testVideoFrame(0x01, 0x27));
		assertTrue(player.testVideoFrame(0x03, 0x27));
		assertFalse(player.testVideoFrame(0x03, 0x37));
		assertTrue(player.testVideoFrame(0x07, 0x37));
		// A zero mask rejects even key frames.
		assertFalse(player.testVideoFrame(0x00, 0x17));
	}
}
