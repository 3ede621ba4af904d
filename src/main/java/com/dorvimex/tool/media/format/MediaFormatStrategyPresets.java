package com.dorvimex.tool.media.format;

/**
 * Ready-made output format strategies for the transcoder.
 */
public class MediaFormatStrategyPresets {

    /**
     * H.264 at the input's size with every frame a key frame, at the default bit rate.
     */
    public static MediaFormatStrategy createAndroidAllKeyframeStrategy() {
        return new AndroidAllKeyFrameFormatStrategy();
    }
}
