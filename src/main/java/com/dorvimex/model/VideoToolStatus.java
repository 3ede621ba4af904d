/*
 * Process-wide singleton holding the current video player state: playback position, length,
 * playing flag, whether drawings are shown and the video path. Any component that calls
 * getInstance reads and writes the same fields.
 */
package com.dorvimex.model;

public class VideoToolStatus {
    private static VideoToolStatus mInstance = null;

    private int mVideoPosition = 0;
    private int mVideoLength = 0;
    private boolean mIsVideoPlaying = false;
    /**
     * Drawings start visible, and the path starts empty until setVideoPath is called.
     */
    private boolean mIsShowDrawing = true;
    private String mVideoPath = "";

    private VideoToolStatus(){}

    /**
     * Synchronized lazy creation so concurrent first callers receive the same instance; the
     * getters and setters themselves are not synchronized.
     */
    public static synchronized VideoToolStatus getInstance(){
        if(null == mInstance){
            mInstance = new VideoToolStatus();
        }
        return mInstance;
    }

    public int getVideoPosition() {
        return mVideoPosition;
    }

    public void setVideoPosition(int videoPosition) {
        this.mVideoPosition = videoPosition;
    }

    public int getVideoLength() {
        return mVideoLength;
    }

    public void setVideoLength(int videoLength) {
        this.mVideoLength = videoLength;
    }

    public boolean isVideoPlaying() {
        return mIsVideoPlaying;
    }

    public void setIsVideoPlaying(boolean isPlaying) {
        this.mIsVideoPlaying = isPlaying;
    }

    public boolean isShowDrawing() {
        return mIsShowDrawing;
    }

    public void setIsShowDrawing(boolean isShow) {
        this.mIsShowDrawing = isShow;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String videoPath) {
        this.mVideoPath = videoPath;
    }
}
