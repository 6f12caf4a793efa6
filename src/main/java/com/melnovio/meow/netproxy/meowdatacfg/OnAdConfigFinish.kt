/*
 * Callback with one onFinish method reporting SUCCESS or ERROR.
 */
package com.melnovio.meow.netproxy.meowdatacfg

interface OnAdConfigFinish {
    fun onFinish(status: STATUS)
    enum class STATUS {
        SUCCESS, ERROR
    }
}
