package com.MiraLor.MeganTheeStallion.latestsong;

/**
 * A track as a player screen lists it: its title and description, the URL it comes from and the
 * path it plays from (the cached file once downloaded, else the URL).
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String url;
    public String path;
    public boolean downloaded;

    public AudioItem(String title, String description, String url) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.path = url;
    }
}
