package com.eltevex.newsair.newsair;

/**
 * One <item> of an RSS 2.0 feed, with the channel's name, image and build date beside it. Dates
 * are the texts as the feed gives them; absent values are null.
 */
public class RssItem {
    String title;
    String link;
    String description;
    String date;
    String buildDate;
    String imageUrl;
    String channelImageUrl;
    String channelName;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getChannelImageUrl() {
        return channelImageUrl;
    }

    public String getChannelName() {
        return channelName;
    }
}
