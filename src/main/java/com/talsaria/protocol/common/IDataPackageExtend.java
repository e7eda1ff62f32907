package com.talsaria.protocol.common;

import java.nio.ByteBuffer;

/**
 * Every message of a protocol implements this. A package is a 4-byte total length (the length
 * field included), a 4-byte command id, then the body.
 */
public interface IDataPackageExtend {

	/**
	 * 命令字，解码时据此找到消息类
	 */
	public int getCmdId();

	public TalsariaMsgType getType();

	/**
	 * Pairs a request with its response in the sliding window.
	 */
	public Comparable<?> getKey();

	/**
	 * The whole package, left unflipped: the encoder flips it.
	 */
	public ByteBuffer toByteBuffer();

	/**
	 * Reads one whole package, starting at its length field.
	 */
	public void fromByteBuffer(ByteBuffer buffer);
}
