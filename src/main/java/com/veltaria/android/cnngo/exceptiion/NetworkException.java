package com.veltaria.android.cnngo.exceptiion;

/**
 * A request that could not reach the server (no route, time-out, broken connection). Unchecked,
 * like HttpException. The cause is kept as the message, which CustomException reads.
 */
public class NetworkException extends RuntimeException {
    private static final long serialVersionUID = -2950623475530182112L;

    public NetworkException(Throwable throwable) {
        super(throwable);
    }

}
