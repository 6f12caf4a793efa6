/*
 * Base activity that colors the status bar during onCreate using the resource from
 * getStatusBarColorRes, which subclasses can override to pick another color.
 */
package com.melnovio.meow.netproxy.ui

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.melnovio.meow.netproxy.R

open class MeowBaseActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(this, getStatusBarColorRes())
    }

    /**
     * Returns colorPrimary unless a subclass overrides it.
     */
    open fun getStatusBarColorRes(): Int {
        return R.color.colorPrimary
    }

    fun setStatusBarColor(activity: Activity, colorRes: Int) {
        try {
            // On API 23 and above the bar uses colorRes. Below that, colorRes is ignored: the
            // translucent flag is cleared and the bar is set to black. Any exception is caught and
            // ignored, so activity creation goes on with the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = activity.resources.getColor(colorRes)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = activity.resources.getColor(R.color.black)
            }
        } catch (_: Exception) {
        }
    }
}
