/*
 * Unchecked exception that keeps an HTTP status code next to the usual message and cause; each
 * constructor takes the code first.
 */
package com.veltaria.android.cnngo.exceptiion;

public class HttpException extends RuntimeException {
    private static final long serialVersionUID = 3645382216148837874L;

    public int httpStatusCode;

    public HttpException(int httpStatusCode) {
        super();
        this.httpStatusCode = httpStatusCode;
    }

    public HttpException(int httpStatusCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.httpStatusCode = httpStatusCode;
    }

    public HttpException(int httpStatusCode, String detailMessage) {
        super(detailMessage);
        this.httpStatusCode = httpStatusCode;
    }

    public HttpException(int httpStatusCode, Throwable throwable) {
        super(throwable);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Adds the code after the standard form; for example, new HttpException(404) prints the class
     * name followed by ": 404".
     */
    public String toString() {
        return super.toString() + ": " + httpStatusCode;
    }

}
