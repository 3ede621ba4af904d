/*
 * Serializable value object describing one video: its path, a date string, a numeric date, the
 * owning user and whether it is remote. Ordering and equality both depend only on the date string,
 * so sorting a list orders it by that text.
 */
package com.dorvimex.model;

import java.io.Serializable;

public class VideoItem implements Comparable<VideoItem>, Serializable {

    private String videoPath;
    private String videoDate;
    private long date;
    private String user;
    private boolean remote;

    public VideoItem(String videoPath, String videoDate, long date, String user) {
        this.videoPath = videoPath;
        this.videoDate = videoDate;
        this.date = date;
        this.user = user;
        // New items start as local; callers must call setRemote(true) for remote ones.
        this.remote = false;
    }


    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoDate() {
        return videoDate;
    }

    public void setVideoDate(String videoDate) {
        this.videoDate = videoDate;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    /**
     * Compares date strings character by character, so "2015-03-01" sorts before "2015-10-01" only
     * because the text is zero-padded; the long date field plays no part.
     */
    public int compareTo(VideoItem another) {
        return this.videoDate.compareTo(another.getVideoDate());
    }

    /**
     * Two items are equal whenever their date strings match, even if path or user differ.
     */
    public boolean equals(Object another) {
        VideoItem anotherVideoItem = (VideoItem) another;
        return this.videoDate.compareTo(anotherVideoItem.getVideoDate()) == 0;
    }

    public String toString() {
        String toString = "Video Item: \n\t";
        toString += "Video Path: " + videoPath + "\n";
        toString += "Video Date: " + videoDate + "\n";
        toString += "Video Date: " + date + "\n";
        toString += "Video User: " + user + "\n";
        return toString;
    }
}
