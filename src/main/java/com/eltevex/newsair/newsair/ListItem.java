/*
 * A plain holder for one widget row's text, links, icon id and id.
 */
package com.eltevex.newsair.newsair;

public class ListItem {

    public String heading;
    public String content;
    public String feedlink;
    public String feedurl;
    public int    caticon;
    public long   id;
}
