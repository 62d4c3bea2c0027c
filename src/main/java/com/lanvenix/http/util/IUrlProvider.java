/*
 * Supplies the URL for HttpPoller, which asks again before each load.
 */
package com.lanvenix.http.util;

public interface IUrlProvider {

    public String getUrl();

}
