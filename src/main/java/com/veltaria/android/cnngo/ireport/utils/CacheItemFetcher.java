/*
 * Holds the last value that run produced for a location; callers call run first and then read
 * getValue.
 */
package com.veltaria.android.cnngo.ireport.utils;

public abstract class CacheItemFetcher<X, Z>
{
    private X value;

    public X getValue()
    {
        return value;
    }

    public void setValue(X value)
    {
        this.value = value;
    }

    public abstract void run(Z location);
}
