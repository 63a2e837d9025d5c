/*
 * Pairs two int resource ids, one for a color background and one for a video background, each
 * readable and replaceable through getters and setters.
 */
package com.valmelin.weather.widget.radar.models;

public class LiveBackgroundRes {
    private int colorBackgroundRes;
    private int videoBackgroundRes;

    /**
     * Both ids are stored exactly as given and are not checked against existing resources.
     */
    public LiveBackgroundRes(int colorBackgroundRes, int videoBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
        this.videoBackgroundRes = videoBackgroundRes;
    }

    public int getColorBackgroundRes() {
        return colorBackgroundRes;
    }

    public void setColorBackgroundRes(int colorBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
    }

    public int getVideoBackgroundRes() {
        return videoBackgroundRes;
    }

    public void setVideoBackgroundRes(int videoBackgroundRes) {
        this.videoBackgroundRes = videoBackgroundRes;
    }
}
