/*
 * While running, each frame is decoded with JCodec into a reused YUV buffer, converted to RGB, and
 * copied into a Bitmap of the cropped size. That Bitmap is kept as the latest picture and drawn
 * stretched to the caller's width by height. A frame that arrives while stopped, fails to decode
 * or yields no picture leaves the previous picture in place.
 */
package com.melsatra.viewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.gViewerX.util.LogUtils;
import com.melsatra.jnisdk.InfoMediaData;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

/** Decodes H.264 frames with JCodec while running, keeps the last as a Bitmap and draws it on the surface. */
public class H264Test {
    private final SurfaceHolder mHolder;
    private final H264Decoder mDecoder = new H264Decoder();
    /**
     * 1088 is 1080 rounded up to a multiple of 16, the macroblock size, so frames up to 1920x1088
     * can be decoded into this buffer.
     */
    private final byte[][] mBuffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
    private volatile boolean mRunning;
    private volatile Bitmap mPicture;

    public H264Test(SurfaceHolder holder, boolean isShowVideoParame) {
        mHolder = holder;
    }

    public void startRun() {
        mRunning = true;
    }

    public void stopRun() {
        mRunning = false;
    }

    public void updateImageVideo(InfoMediaData data, String deviceName, int width, int height) {
        if (!mRunning) {
            return;
        }
        Picture yuv;
        try {
            yuv = mDecoder.decodeFrame(ByteBuffer.wrap(data.pRawData), mBuffer);
        } catch (RuntimeException e) {
            LogUtils.e("H264Test.clazz--->>>updateImageVideo undecodable frame:" + e);
            return;
        }
        if (yuv == null) {
            return;
        }
        int w = yuv.getCroppedWidth(), h = yuv.getCroppedHeight();
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        byte[] plane = rgb.getPlaneData(0);
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The full width of rgb is the row stride, so columns cropped off the right edge
                // are skipped.
                int i = (y * rgb.getWidth() + x) * 3;
                // The plane bytes are signed and shifted down by 128; adding 128 brings them back
                // to 0..255, so -98 becomes 30.
                colors[y * w + x] = Color.rgb(plane[i] + 128, plane[i + 1] + 128, plane[i + 2] + 128);
            }
        }
        mPicture = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = mHolder.lockCanvas();
        // lockCanvas returns null when the surface is not ready; in that case the picture is kept
        // but not drawn.
        if (canvas != null) {
            canvas.drawBitmap(mPicture, null, new Rect(0, 0, width, height), null);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    public Bitmap getPicture() {
        return mPicture;
    }

    public int getAVIWidth() {
        // Read once so the width comes from a single bitmap even if a new frame replaces it
        // meanwhile.
        Bitmap picture = mPicture;
        return picture == null ? 0 : picture.getWidth();
    }

    public int getAVIHeight() {
        Bitmap picture = mPicture;
        return picture == null ? 0 : picture.getHeight();
    }
}
