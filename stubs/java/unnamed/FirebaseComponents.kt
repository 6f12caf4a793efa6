// Stand-ins for Firebase components' container API (not served), which AbstractInjector implements.
package unnamed

interface ServiceProvider<T> {
    fun get(): T
}

interface ServiceContainer {
    fun <T> getService(type: Class<T>): T?
    fun <T> getSet(type: Class<T>): Set<T>
    fun <T> getProvider(type: Class<T>): ServiceProvider<T>?
    fun <T> getSetProvider(type: Class<T>): ServiceProvider<Set<T>>
}
