/*
 * Unchecked parse exception with the usual four constructors. Its simple name is the same as the
 * xmlpull library's checked XmlPullParserException, so an import decides which one a file means.
 */
package com.veltaria.android.cnngo.exceptiion;

/**
 * XmlUtils上解析数据引发的异常
 */
public class XmlPullParserException extends RuntimeException {
    private static final long serialVersionUID = 6103125914327297968L;

    public XmlPullParserException() {
        super();
    }

    public XmlPullParserException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public XmlPullParserException(String detailMessage) {
        super(detailMessage);
    }

    public XmlPullParserException(Throwable throwable) {
        super(throwable);
    }

}
