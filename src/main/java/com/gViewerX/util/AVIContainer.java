/*
 * Builds an AVI file in place: openAVI writes a 224-byte placeholder header, writeAVI appends each
 * frame as a 00dc chunk and keeps its 16-byte index entry in memory, and closeAVI appends the idx1
 * index and rewrites the header with the final sizes and frame count. All three methods
 * synchronize on the instance, and a null mFile means no recording is open. Header fields and
 * chunk heads are little-endian 32-bit values.
 */
package com.gViewerX.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Writes H.264 frames into an AVI file at 25 frames a second; closeAVI() adds the index and fixes the counts. */
public class AVIContainer {
    private static final int FPS = 25;
    private static final int HEADER = 224; // RIFF, hdrl (avih, strl (strh, strf)), movi's head
    /**
     * 220 is where the movi fourcc sits; idx1 offsets and the movi LIST size are both counted from
     * there.
     */
    private static final int MOVI = HEADER - 4;

    private RandomAccessFile mFile;
    private ByteArrayOutputStream mIndex;
    private int mWidth, mHeight, mFrames;

    public synchronized int openAVI(String path, int width, int height) throws IOException {
        closeAVI();
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        mWidth = width;
        mHeight = height;
        mFrames = 0;
        mIndex = new ByteArrayOutputStream();
        file.write(header(HEADER, HEADER));
        mFile = file;
        return 0;
    }

    public synchronized void writeAVI(byte[] frame) {
        if (mFile == null) {
            return;
        }
        try {
            long at = mFile.getFilePointer();
            // Only the first 8 bytes of the 16-byte buffer are written: the fourcc and the
            // unpadded length.
            mFile.write(chunk("00dc", frame.length).array(), 0, 8);
            mFile.write(frame);
            // Chunks start on even offsets, so an odd-length frame gets one pad byte that neither
            // its head nor its index entry counts.
            if (frame.length % 2 == 1) {
                mFile.write(0);
            }
            ByteBuffer entry = chunk("00dc", isKeyFrame(frame) ? 0x10 : 0);
            // Offset example: the first frame starts at 224, so its entry holds 4; a 101-byte
            // frame pads to 102, which puts the next head at 334, offset 114.
            mIndex.write(entry.putInt((int) (at - MOVI)).putInt(frame.length).array(), 0, 16);
            mFrames++;
        } catch (IOException e) {
            LogUtils.e("AVIContainer.clazz--->>>writeAVI error:" + e);
        }
    }

    public synchronized void closeAVI() {
        if (mFile == null) {
            return;
        }
        try (RandomAccessFile file = mFile) {
            // Taken before idx1 is added, so it marks where the movi list ends.
            long moviEnd = file.length();
            file.seek(moviEnd);
            file.write(chunk("idx1", mIndex.size()).array(), 0, 8);
            file.write(mIndex.toByteArray());
            file.seek(0);
            file.write(header(moviEnd, file.length()));
        } catch (IOException e) {
            LogUtils.e("AVIContainer.clazz--->>>closeAVI error:" + e);
        }
        // Cleared even when a write failed, so later writeAVI calls return at once and the next
        // openAVI starts fresh.
        mFile = null;
    }

    private static boolean isKeyFrame(byte[] frame) {
        for (int i = 0; i + 3 < frame.length; i++) {
            // Looks for a 00 00 01 start code followed by a NAL unit of type 5, an IDR slice; for
            // example, header byte 0x65 gives 0x65 & 0x1f = 5.
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1f) == 5) {
                return true;
            }
        }
        return false;
    }

    /** A chunk head or an index entry. */
    private static ByteBuffer chunk(String fourcc, int value) {
        return put(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN), fourcc).putInt(value);
    }

    private byte[] header(long moviEnd, long end) {
        ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        put(b, "RIFF").putInt((int) end - 8);
        put(b, "AVI LIST").putInt(192);
        put(b, "hdrlavih").putInt(56).putInt(1000000 / FPS).putInt(0).putInt(0)
                .putInt(0x10).putInt(mFrames).putInt(0).putInt(1).putInt(0)
                .putInt(mWidth).putInt(mHeight).position(b.position() + 16);
        put(b, "LIST").putInt(116);
        put(b, "strlstrh").putInt(56);
        put(b, "vidsH264").putInt(0).putInt(0).putInt(0).putInt(1).putInt(FPS).putInt(0)
                .putInt(mFrames).putInt(0).putInt(-1).putInt(0).putInt(0).putShort((short) mWidth).putShort((short) mHeight);
        put(b, "strf").putInt(40).putInt(40).putInt(mWidth).putInt(mHeight)
                .putShort((short) 1).putShort((short) 24);
        put(b, "H264").putInt(mWidth * mHeight * 3).position(b.position() + 16);
        put(b, "LIST").putInt((int) moviEnd - MOVI);
        return put(b, "movi").array();
    }

    private static ByteBuffer put(ByteBuffer b, String fourccs) {
        return b.put(fourccs.getBytes(StandardCharsets.US_ASCII));
    }
}
