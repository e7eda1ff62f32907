/*
 * Splits the accumulated byte stream into framed packages and turns each into a message object
 * chosen by its command code. Each package starts with a 4-byte total length and a 4-byte command.
 * The command is looked up in the config's message map, and a new instance of that class parses
 * the whole package slice. Returning false leaves the bytes in the base class's buffer until more
 * arrive; returning true with the position moved past one package lets the base class call again
 * for the rest. Undecodable packages are logged as hex and skipped before an exception is raised.
 */
package com.talsaria.socket.filter;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MsgCumulativeProtocolDecoder extends CumulativeProtocolDecoder {
    private Log logger = new Log(getClass());

    /**
     * 102400 bytes; once this much data is buffered without a complete package, the session is
     * closed.
     */
    private int maxErrorPackageLength = 1024 * 100;

    // type int --> class
    Map<Integer, Class<? extends IDataPackageExtend>> msgMap;

    /**
     * Minimum number of bytes that must be buffered before the length field is read.
     */
    private int packageHeadLengthSize;

    public MsgCumulativeProtocolDecoder(GlobalConfig config) {
        logger.setLogHeadstr(config.getLogHeadstr());
        this.packageHeadLengthSize = config.getPackageHeadLengthSize();
        msgMap = config.getMsgMap();
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // 看是否有数据
        int packageLength = 0;
        // Start of the current package; every rewind and skip below is measured from here.
        int pos = in.position();
        int remaining = in.remaining();
        int cmd = 0;
        Class<? extends IDataPackageExtend> cla = null;
        try {
            if (remaining < packageHeadLengthSize) {
                logger.debug("IoBuffer Info:{}", in);
                logger.debug("remaining:{} < packageHeadLengthSize:{}", remaining, packageHeadLengthSize);
                return false;
            } else {
                // 先获取总长度
                packageLength = in.getInt();
                // packageLength covers the whole package, length field included, since it is
                // compared with remaining from pos. A negative length is also treated as
                // incomplete, so it only fails once buffered data passes maxErrorPackageLength.
                if ((remaining < packageLength) || packageLength < 0) {
                    // Rewinds past the length just read, so the next call sees the package from
                    // its start.
                    in.position(pos);
                    logger.debug("IoBuffer Info:{}", in);
                    logger.debug("remaining:{} < smsLength:{}", remaining, packageLength);

                    // 假如错误包大于 maxErrorPackageLength 则认定解码错误需要关闭操作
                    if (remaining > maxErrorPackageLength) {
                        // 需要关闭Session进行重新连接
                        String str = "解码发生异常，粘包操作无法解析的数据超过限制大小 " + maxErrorPackageLength + " 需要关闭Session进行重新连接";
                        logger.error(str);
                        // Instead of waiting for more data, the session is closed and an exception
                        // is raised.
                        session.close(true);
                        throw new Exception(str);
                    }
                    return false;
                } else {
                    // 进行解析对应的类型 获取cmd
                    cmd = in.getInt();

                    IDataPackageExtend msg = null;
                    // 找到对应的class
                    if (msgMap.containsKey(cmd)) {
                        cla = msgMap.get(cmd);
                        // newInstance needs a public no-argument constructor on the registered
                        // class, and it makes a fresh message for each package.
                        msg = cla.newInstance();
                    } else {
                        errorDecodeHandle(in, pos, packageLength);
                        throw new Exception("没有找到消息解码类。");
                    }

                    // 重获需要的内容
                    in.position(pos);
                    // 截取所需要的内容
                    IoBuffer bb = in.getSlice(pos, packageLength);
                    // The slice starts at pos, so the message parses the length and command fields
                    // too. Example: with pos 0, 30 bytes buffered and length 20, bytes 0 to 19
                    // become the message and the position moves to 20, leaving 10 bytes for the
                    // next call.
                    msg.fromByteBuffer(bb.buf());
                    // 重新偏移出小包位置
                    in.position(pos + packageLength);
                    // 写出需要的东西
                    out.write(msg);
                    return true;
                }
            }
        } catch (Exception e) {
            // Wraps the cause with the command in hex and the chosen class, which stays null when
            // the failure came before the lookup.
            Exception exception = new Exception("解码时异常：" + e.getMessage() + "[cmd=" + Integer.toHexString(cmd)
                    + "] [class=" + (cla == null ? "null" : cla.getName()) + "]  session信息为:" + session, e);

            // Skips the bad package so the same bytes are not decoded again.
            errorDecodeHandle(in, pos, packageLength);

            throw exception;
        }
    }

    /**
     * Logs and drops packageLength bytes from pos, clamped to 0..remaining. For example, -5 drops
     * nothing, and 200 with 50 remaining drops 50.
     */
    private void errorDecodeHandle(IoBuffer in, int pos, int packageLength) {
        // 解码出错也进行移动位移
        in.position(pos);
        int length = Math.min(Math.max(packageLength, 0), in.remaining());
        byte[] bytes = new byte[length];
        in.get(bytes);

        IoBuffer ioBuffer = IoBuffer.wrap(bytes);
        logger.warn(showAllBytes(ioBuffer));

        in.position(pos + length);
    }

    /**
     * Formats the copy's position, limit, capacity and remaining counts, followed by a hex dump up
     * to its limit.
     */
    private String showAllBytes(IoBuffer iobuf) {
        StringBuilder buf = new StringBuilder();
        buf.append("[pos=");
        buf.append(iobuf.position());
        buf.append(" lim=");
        buf.append(iobuf.limit());
        buf.append(" cap=");
        buf.append(iobuf.capacity());
        buf.append(" remaining=");
        buf.append(iobuf.remaining());
        buf.append(": ");
        buf.append(iobuf.getHexDump(iobuf.limit()));
        buf.append(']');
        return buf.toString();
    }
}
