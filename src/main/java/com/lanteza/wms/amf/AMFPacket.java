/*
 * Holds one media packet: its FLV tag type, source, declared size and body. Readers and streams
 * assign its absolute timecode and sequence number after construction.
 */
package com.lanteza.wms.amf;

public class AMFPacket
{
	private int type;
	private int src;
	private int size;
	private byte[] data = null;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
	}

	public int getType()
	{
		return this.type;
	}

	public int getSize()
	{
		return this.size;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Returns the first body byte as 0 to 255, or 0 when there is no body, so callers can test its
	 * nibbles without null checks.
	 */
	public int getFirstByte()
	{
		return this.data == null || this.data.length == 0 ? 0 : this.data[0] & 0xff;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return this.seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
