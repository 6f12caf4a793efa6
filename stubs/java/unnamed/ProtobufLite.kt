// Stand-ins for protobuf-lite (not served): GeneratedMessageLite and the generated types SettingsMessage uses.
package unnamed

import java.util.concurrent.ConcurrentHashMap

/** GeneratedMessageLite; dynamicMethod numbers follow SettingsMessage's switch (5 = new builder). */
abstract class BaseMessage<M : BaseMessage<M, B>, B> {
    abstract fun dynamicMethod(method: Int, arg0: Any?, arg1: Any?): Any?

    @Suppress("UNCHECKED_CAST")
    fun createBuilder(): B = dynamicMethod(5, null, null) as B

    companion object {
        private val defaultInstances = ConcurrentHashMap<Class<*>, BaseMessage<*, *>>()

        /**
         * Returns a plain list; protobuf-lite builds a RawMessageInfo from these arguments.
         */
        @JvmStatic
        fun newMessageInfo(defaultInstance: BaseMessage<*, *>, info: String, objects: Array<Any?>): Any =
            listOf(defaultInstance, info, objects)

        @JvmStatic
        fun <T : BaseMessage<*, *>> registerDefaultInstance(type: Class<T>, instance: T) {
            defaultInstances[type] = instance
        }
    }
}

interface MessageOrBuilder

/** SettingsMessage's builder; the argument is the generated code's unused constructor marker. */
class SettingsBuilder(@Suppress("UNUSED_PARAMETER") marker: Any?)

class Config private constructor() {
    companion object {
        private val DEFAULT_INSTANCE = Config()

        @JvmStatic
        fun getDefaultInstance() = DEFAULT_INSTANCE
    }
}
