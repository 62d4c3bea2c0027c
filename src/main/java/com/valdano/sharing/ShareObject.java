/*
 * Supplies the text and parameters each share channel needs; being Parcelable lets ShareUtil pass
 * it to SharingActivity as an Intent extra.
 */
package com.valdano.sharing;

import android.os.Bundle;
import android.os.Parcelable;

public interface ShareObject extends Parcelable {
    public String getTwitterMessage() throws Exception;
    public String getDefaultFacebookMessage();
    public String getEmailSubject();
    public String getEmailBody();
    public Bundle getFacebookParameters();
}
