/*
 * Encodes outgoing messages by asking each one for its own byte form and handing that to the
 * session as it is, with no extra framing added here. Any failure, including a message that is not
 * an IDataPackageExtend, is logged together with the message and rethrown.
 */
package com.talsaria.socket.filter;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MsgProtocolEncoder implements ProtocolEncoder {
    private Log logger = new Log(getClass());

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        try {
            IDataPackageExtend data = (IDataPackageExtend) message;
            // toByteBuffer is expected to leave its position at the end of the written bytes,
            // since the flip below turns that span into what is sent.
            ByteBuffer buf = data.toByteBuffer();
            // 切换为读模式
            buf.flip();
            IoBuffer ioBuf = IoBuffer.wrap(buf);
            // 当一个对象要写下去的时候，会被本方法截取，所以我们要在这里进行统一的处理
            out.write(ioBuf);
        } catch (Exception e) {
            logger.error("编码异常,消息为:{},异常信息为:{}", message, e);
            throw e;
        }
    }

    public MsgProtocolEncoder(GlobalConfig config) {
        logger.setLogHeadstr(config.getLogHeadstr());
    }

    /**
     * Holds no per-session resources, so there is nothing to release.
     */
    @Override
    public void dispose(IoSession session) throws Exception {}
}
