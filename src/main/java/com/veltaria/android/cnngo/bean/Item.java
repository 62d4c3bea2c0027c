/*
 * Serializable news entry read from responses, holding paths, text, numeric ids, taxonomy and
 * inline and gallery lists. WelcomeActivity chooses the home item by its bPath and a type of
 * "article".
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Item implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String type;
    public String author;
    public String bPath; //Article with large picture
    public String body;
    public int changed;
    public int created;
    public int nid;
    public String sPath; //Article with small picture
    public String subHead;
    public Taxonomy taxonomy;
    public String title;
    public String attrib;
    public String url;
    
    /**
     * Both lists start empty, so readers need no null check on a new instance.
     */
    public ArrayList<InlineItem> inlineItemList = new ArrayList<InlineItem>();
    public ArrayList<GalleryItem> galleryItem = new ArrayList<GalleryItem>();

    @Override
    public String toString() {
        // Prints body as a literal null and leaves out url and both lists, keeping the output
        // short.
        return "Item [type=" + type + ", author=" + author + ", bPath=" + bPath + ", body=" + null + ", changed="
                + changed + ", created=" + created + ", nid=" + nid + ", sPath=" + sPath + ", subHead="
                + subHead + ", taxonomy=" + taxonomy + ", title=" + title + ", attrib=" + attrib
                + "]";
    }
    
    
}
