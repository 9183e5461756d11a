/*
 * getItems opens the connection, following redirects itself, and hands the body to parse. parse
 * walks the XML events once: fields inside an item go to that item, while the channel's title,
 * image url and lastBuildDate are collected on the side. These are copied into every item after
 * the document ends. The stream and connection are released whether parsing succeeds or throws.
 */
package com.eltevex.newsair.newsair;

import android.content.Context;
import android.text.Html;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches an RSS 2.0 feed over HTTP and parses it into one RssItem per <item>, in feed order. Any
 * failure, from the connection to a document that is no RSS feed, is thrown to the caller.
 */
public class RssReader {

    /**
     * Group 1 is the quoted src value of an img tag in any letter case: <IMG alt="x" src='a.jpg'>
     * yields a.jpg. At least one character must sit between img and src.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private String url;

    /**
     * encoding 0 lets the feed's own XML declaration decide the charset.
     */
    public RssReader(String url, int encoding, int feedId, Context context) {
        this.url = url;
    }

    public List<RssItem> getItems() throws Exception {
        // Redirects are followed by hand, since HttpURLConnection does not follow one from http to
        // https.
        String address = url;
        HttpURLConnection connection = null;
        for (int i = 0; i < 5; i++) {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any status outside 300 to 399 ends the loop. For 400 and above, getInputStream
            // throws an IOException, which reaches the caller.
            if (code < 300 || code > 399) break;
            address = new URL(new URL(address), connection.getHeaderField("Location")).toString();
            connection.disconnect();
        }

        InputStream in = connection.getInputStream();
        try {
            return parse(in);
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    private List<RssItem> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);

        List<RssItem> items = new ArrayList<RssItem>();
        String channelName = null;
        String channelImageUrl = null;
        String buildDate = null;
        RssItem item = null;
        boolean inImage = false;

        if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
            throw new IOException("no RSS feed: " + url);
        }

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // For text events getName is null, which is why END_TAG is tested and every other
            // non-start event skipped before any name is compared.
            String name = parser.getName();
            if (event == XmlPullParser.END_TAG) {
                // Only item and image end tags matter here, because nextText has already consumed
                // the end tag of every element whose text it read.
                if (name.equals("item")) {
                    items.add(item);
                    item = null;
                } else if (name.equals("image")) {
                    inImage = false;
                }
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (name.equals("item")) {
                item = new RssItem();
            } else if (item != null) {
                if (name.equals("title")) {
                    item.title = parser.nextText().trim();
                } else if (name.equals("link")) {
                    item.link = parser.nextText().trim();
                } else if (name.equals("pubDate")) {
                    item.date = parser.nextText().trim();
                } else if (name.equals("description")) {
                    String html = parser.nextText();
                    Matcher img = IMG_SRC.matcher(html);
                    // Only the first img of the description counts, and only if no image was set
                    // yet; an enclosure later in the item still replaces it.
                    if (item.imageUrl == null && img.find()) item.imageUrl = img.group(1);
                    // fromHtml strips the tags and leaves an object replacement character where an
                    // img was; those become spaces.
                    item.description = Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
                } else if (name.equals("enclosure") || name.equals("media:content") || name.equals("media:thumbnail")) {
                    String type = parser.getAttributeValue(null, "type");
                    // An absent type counts as an image, while type="audio/mpeg" is skipped.
                    if (type == null || type.startsWith("image")) {
                        // An image from the item itself wins over one found in its description.
                        String image = parser.getAttributeValue(null, "url");
                        if (image != null) item.imageUrl = image;
                    }
                }
            } else if (name.equals("image")) {
                inImage = true;
            } else if (inImage && name.equals("url")) {
                channelImageUrl = parser.nextText().trim();
            } else if (!inImage && name.equals("title") && channelName == null) {
                channelName = parser.nextText().trim();
            } else if (name.equals("lastBuildDate")) {
                buildDate = parser.nextText().trim();
            }
        }

        for (RssItem rssItem : items) {
            rssItem.channelName = channelName;
            rssItem.channelImageUrl = channelImageUrl;
            rssItem.buildDate = buildDate;
        }
        return items;
    }
}
