package com.melnovio.meow.netproxy.remotedata

/**
 * Callback interface for ad configuration loading completion
 * Used to notify the calling code about the result of ad configuration loading
 */
interface OnAdConfigFinish {
    
    /**
     * Called when ad configuration loading is finished
     * @param status The status of the operation
     */
    fun onFinish(status: STATUS)
    
    
    /**
     * Status enum for ad configuration loading result
     */
    enum class STATUS {
        // Only two outcomes exist, so callers handle any load failure through the single ERROR
        // value.
        SUCCESS,
        ERROR
    }
}
