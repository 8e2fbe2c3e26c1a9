package com.code.ffmpeglib;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the native audio codec: GSM 06.10 through Tritonus, which holds nothing to open or
 * close. A frame is 33 bytes coded or 320 bytes of 8000 Hz mono 16-bit PCM.
 */
public class AudioCodec {
    private final GSMDecoder mDecoder = new GSMDecoder();
    private final Encoder mEncoder = new Encoder();

    public int open() {
        return 0;
    }

    public void close() {
    }

    public int gsmDecode(byte[] in, byte[] out, int frames) {
        try {
            for (int i = 0; i < frames; i++) {
                mDecoder.decode(in, i * 33, out, i * 320, false);
            }
        } catch (InvalidGSMFrameException e) {
            return -1;
        }
        return frames * 320;
    }

    public int gsmEncode(byte[] in, byte[] out, int frames) {
        short[] pcm = new short[160];
        byte[] frame = new byte[33];
        for (int i = 0; i < frames; i++) {
            ByteBuffer.wrap(in, i * 320, 320).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            mEncoder.encode(pcm, frame);
            System.arraycopy(frame, 0, out, i * 33, 33);
        }
        return frames * 33;
    }
}
