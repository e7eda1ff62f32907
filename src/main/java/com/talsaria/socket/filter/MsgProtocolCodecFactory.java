/*
 * Builds one encoder and one decoder from the GlobalConfig given at construction, and returns
 * those same two instances for every session, ignoring the session argument. Because every session
 * shares them, any state that belongs to one session has to be kept on that session rather than in
 * the encoder or decoder.
 */
package com.talsaria.socket.filter;

import com.talsaria.socket.common.GlobalConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Gives every session the same encoder and decoder; the decoder keeps its partial data on the
 * session.
 */
public class MsgProtocolCodecFactory implements ProtocolCodecFactory {
    private final MsgProtocolEncoder encoder;
    private final MsgCumulativeProtocolDecoder decoder;

    public MsgProtocolCodecFactory(GlobalConfig config) {
        encoder = new MsgProtocolEncoder(config);
        decoder = new MsgCumulativeProtocolDecoder(config);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
