package com.evsara.security.audio;

/**
 * A finished voice recording: the local file and its length.
 */
public class RecordVoiceInfo {

    private int time;

    private String path;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
