// Stand-ins for the model types that Dagger's generated factory ModelProvider builds (not served).
package unnamed

class BaseModel
class ThirdModel
class FourthModel
class FifthModel

class ModelBundle(val first: BaseModel, val second: BaseModel, val third: ThirdModel, val fourth: FourthModel, val fifth: FifthModel)
