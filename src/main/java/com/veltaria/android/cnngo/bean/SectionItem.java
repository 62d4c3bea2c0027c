/*
 * Section entry holding a name, key and latest string; unlike the other beans it is not
 * Serializable.
 */
package com.veltaria.android.cnngo.bean;

public class SectionItem {
    public String name;
    public String section;
    public String latest;

    @Override
    public String toString() {
        return "SectionItem [latest=" + latest + ", name=" + name + ", section=" + section + "]";
    }
    
}
