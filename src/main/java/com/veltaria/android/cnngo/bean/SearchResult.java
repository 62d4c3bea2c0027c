/*
 * Serializable page of search hits: a total count, a page size and the items.
 */
package com.veltaria.android.cnngo.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public int total, pageSize;
    public ArrayList<Item> itemList;
}
