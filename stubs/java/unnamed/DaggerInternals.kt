// Stand-ins for Dagger's runtime (not served) and the model types its generated factory ModelProvider builds.
package unnamed

/** javax.inject.Provider */
interface DependencyProvider<T> {
    fun get(): T
}

/** dagger.internal.Factory */
interface Provider<T> : DependencyProvider<T>

class BaseModel
class ThirdModel
class FourthModel
class FifthModel

class ModelBundle(val first: BaseModel, val second: BaseModel, val third: ThirdModel, val fourth: FourthModel, val fifth: FifthModel)
