// Stand-ins for types of outside libraries that could not be identified (not served), used by
// AttributeIds, ResponseForwarder, ServiceBase and SetupRunnable.
package unnamed

open class AttributeIdsBase

interface ResponseCallback {
    fun onResponse(url: String?, statusCode: Int, throwable: Throwable?, bytes: ByteArray?, headers: MutableMap<String, MutableList<String>>?)
}

interface ResponseDelegate {
    fun handleResponse(url: String?, statusCode: Int, throwable: Throwable?, bytes: ByteArray?, headers: MutableMap<String, MutableList<String>>?)
}

open class ServiceBaseParent

/** Something with a setup step whose result SetupRunnable stores back on it. */
abstract class SetupHost {
    @JvmField var setupResult: Any? = null

    abstract fun setup(): Any?

    companion object {
        @JvmStatic
        fun runSetup(host: SetupHost): Any? = host.setup()
    }
}
