/*
 * Business exception for a wrong login, passing its result code and message straight to the
 * parent.
 */
package com.veltaria.android.cnngo.exceptiion;

public class UsernamePasswordNotCorrectException extends BusinessException {

    public UsernamePasswordNotCorrectException(int resultcode, String detailMessage) {
        super(resultcode, detailMessage);
    }

}
