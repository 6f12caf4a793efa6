/*
 * Dagger factory that builds a ModelBundle from five providers: every get() call asks each
 * provider for a value, first to fifth, and constructs a new bundle, so this class caches nothing.
 * create and the constructor are equivalent, and newBundle builds a bundle directly from values
 * without providers.
 */
package unnamed;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ModelProvider implements Factory<ModelBundle> {
    public final Provider<BaseModel> firstDependency;
    public final Provider<BaseModel> secondDependency;
    public final Provider<ThirdModel> thirdDependency;
    public final Provider<FourthModel> fourthDependency;
    public final Provider<FifthModel> fifthDependency;

    public ModelProvider(final Provider<BaseModel> firstDependency, final Provider<BaseModel> secondDependency, final Provider<ThirdModel> thirdDependency, final Provider<FourthModel> fourthDependency, final Provider<FifthModel> fifthDependency) {
        this.firstDependency = firstDependency;
        this.secondDependency = secondDependency;
        this.thirdDependency = thirdDependency;
        this.fourthDependency = fourthDependency;
        this.fifthDependency = fifthDependency;
    }

    public static ModelBundle newBundle(final BaseModel baseModel, final BaseModel baseModel2, final ThirdModel thirdModel, final FourthModel fourthModel, final FifthModel fifthModel) {
        return new ModelBundle(baseModel, baseModel2, thirdModel, fourthModel, fifthModel);
    }

    public static ModelProvider create(final Provider<BaseModel> firstDependency, final Provider<BaseModel> secondDependency, final Provider<ThirdModel> thirdDependency, final Provider<FourthModel> fourthDependency, final Provider<FifthModel> fifthDependency) {
        return new ModelProvider(firstDependency, secondDependency, thirdDependency, fourthDependency, fifthDependency);
    }

    @Override
    public ModelBundle get() {
        // The two BaseModel providers share a type and are matched by position, so swapping them
        // changes which value fills the bundle's first and second slots.
        return newBundle(this.firstDependency.get(), this.secondDependency.get(), this.thirdDependency.get(), this.fourthDependency.get(), this.fifthDependency.get());
    }
}
