package unnamed

import android.app.Activity
import com.melnovio.meow.netproxy.ui.MeowActivity
import org.greenrobot.eventbus.EventBus

/** The app's live pages, each registered with EventBus for its @Subscribe handlers. */
class ActivityStack private constructor() {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
        // The isRegistered check stops EventBus from throwing when a page is added twice.
        if (!EventBus.getDefault().isRegistered(activity)) EventBus.getDefault().register(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
        EventBus.getDefault().unregister(activity)
    }

    fun postEvent(event: Any) {
        EventBus.getDefault().post(event)
    }

    /** Closes every page but the main screen, which then receives [event]. */
    fun finishAll(event: Any) {
        // Loops over a copy, since finishing a page may remove it from the list.
        for (activity in ArrayList(activities)) {
            if (activity !is MeowActivity) activity.finish()
        }
        postEvent(event)
    }

    companion object {
        private val instance = ActivityStack()

        @JvmStatic
        fun getInstance() = instance
    }
}
