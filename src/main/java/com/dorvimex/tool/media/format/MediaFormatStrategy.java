/*
 * Maps an input track's MediaFormat to the format it should be encoded in, separately for video
 * and audio.
 */
package com.dorvimex.tool.media.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {

    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
