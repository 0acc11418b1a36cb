/*
 * Recognizes FLV video key frames from a packet's tag type and first byte.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && (packet.getFirstByte() >> 4) == 1;
	}
}
