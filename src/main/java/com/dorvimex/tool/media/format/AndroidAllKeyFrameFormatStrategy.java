/*
 * Builds an H.264 (AVC) video output format that keeps the input's width and height, at a fixed 30
 * fps with every frame a key frame. The bit rate is 30,000,000 bits per second unless the
 * constructor is given another. Audio gets no output format.
 */
package com.dorvimex.tool.media.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

class AndroidAllKeyFrameFormatStrategy implements MediaFormatStrategy {

    private static final String TAG = "AllKeyFrameFormatStrategy";

    private static final int SHORTER_LENGTH = 720;
    private static final int LONGER_LENGTH = 1280;

    private static final int DEFAULT_BITRATE = 30000000;

    private final int mBitRate;

    public AndroidAllKeyFrameFormatStrategy() {
        mBitRate = DEFAULT_BITRATE;
    }

    public AndroidAllKeyFrameFormatStrategy(int bitRate) {
        mBitRate = bitRate;
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {

        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // Keep the original video size
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // An interval of 0 asks the encoder to make every frame a key frame.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
        // Frames reach the encoder through an input Surface rather than through byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        return null;
    }
}
