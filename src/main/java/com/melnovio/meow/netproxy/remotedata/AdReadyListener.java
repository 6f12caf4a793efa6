/*
 * Callback interface that reports, through one boolean, whether an ad is ready.
 */
package com.melnovio.meow.netproxy.remotedata;

public interface AdReadyListener {
    public void onAdReady(boolean ready);
}
