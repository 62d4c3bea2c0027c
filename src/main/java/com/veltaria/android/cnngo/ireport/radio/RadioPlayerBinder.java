package com.veltaria.android.cnngo.ireport.radio;

import android.os.Binder;

/**
 * Hands the service's player control to clients that bind to it in the same process.
 */
public class RadioPlayerBinder extends Binder {

    private IRadioPlayerControl control;

    public RadioPlayerBinder(IRadioPlayerControl control) {
        this.control = control;
    }

    public IRadioPlayerControl getRadioPlayerControl() {
        return control;
    }

}
