package com.code.ffmpeglib;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the native audio codec: GSM 06.10 through Tritonus. A frame is 33 bytes coded or 320
 * bytes of 8000 Hz mono 16-bit PCM. Nothing is coded while it is closed.
 */
public class AudioCodec {
    private GSMDecoder mDecoder;
    private Encoder mEncoder;

    public int open() {
        mDecoder = new GSMDecoder();
        mEncoder = new Encoder();
        return 0;
    }

    public void close() {
        mDecoder = null;
        mEncoder = null;
    }

    public int gsmDecode(byte[] in, byte[] out, int frames) {
        GSMDecoder decoder = mDecoder;
        if (decoder == null) {
            return -1;
        }
        try {
            for (int i = 0; i < frames; i++) {
                decoder.decode(in, i * 33, out, i * 320, false);
            }
        } catch (InvalidGSMFrameException e) {
            return -1;
        }
        return frames * 320;
    }

    public int gsmEncode(byte[] in, byte[] out, int frames) {
        Encoder encoder = mEncoder;
        if (encoder == null) {
            return -1;
        }
        short[] pcm = new short[160];
        byte[] frame = new byte[33];
        for (int i = 0; i < frames; i++) {
            ByteBuffer.wrap(in, i * 320, 320).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            encoder.encode(pcm, frame);
            System.arraycopy(frame, 0, out, i * 33, 33);
        }
        return frames * 33;
    }
}
