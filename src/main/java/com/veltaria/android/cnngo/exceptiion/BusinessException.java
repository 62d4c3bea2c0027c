/*
 * Checked exception that carries a numeric result code beside its message; the code can be changed
 * after construction.
 */
package com.veltaria.android.cnngo.exceptiion;

public class BusinessException extends Exception {

    /**
     * Static but not final, so any code can change this shared value.
     */
    public static int RESULT_CODE_UPLOAD_FILE_IO_EXCEPTION = -100; // 上传文件时的IO异常

    private int resultcode;

    public BusinessException(int resultcode, String detailMessage) {
        super(detailMessage);
        this.resultcode = resultcode;
    }

    public int getResultcode() {
        return resultcode;
    }

    public void setResultcode(int resultcode) {
        this.resultcode = resultcode;
    }

}
