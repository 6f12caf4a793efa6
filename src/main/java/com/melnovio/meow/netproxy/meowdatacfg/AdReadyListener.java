/*
 * Callback that reports through a single boolean whether an ad is ready.
 */
package com.melnovio.meow.netproxy.meowdatacfg;

public interface AdReadyListener {
    void onAdReady(boolean isReady);
}
