package unnamed;

public final class ModelProvider implements Provider<ModelBundle> {
    public final DependencyProvider<BaseModel> firstDependency;
    public final DependencyProvider<BaseModel> secondDependency;
    public final DependencyProvider<ThirdModel> thirdDependency;
    public final DependencyProvider<FourthModel> fourthDependency;
    public final DependencyProvider<FifthModel> fifthDependency;

    public ModelProvider(final DependencyProvider<BaseModel> firstDependency, final DependencyProvider<BaseModel> secondDependency, final DependencyProvider<ThirdModel> thirdDependency, final DependencyProvider<FourthModel> fourthDependency, final DependencyProvider<FifthModel> fifthDependency) {
        this.firstDependency = firstDependency;
        this.secondDependency = secondDependency;
        this.thirdDependency = thirdDependency;
        this.fourthDependency = fourthDependency;
        this.fifthDependency = fifthDependency;
    }

    public static ModelBundle newBundle(final BaseModel baseModel, final BaseModel baseModel2, final ThirdModel thirdModel, final FourthModel fourthModel, final FifthModel fifthModel) {
        return new ModelBundle(baseModel, baseModel2, thirdModel, fourthModel, fifthModel);
    }

    public static ModelProvider create(final DependencyProvider<BaseModel> firstDependency, final DependencyProvider<BaseModel> secondDependency, final DependencyProvider<ThirdModel> thirdDependency, final DependencyProvider<FourthModel> fourthDependency, final DependencyProvider<FifthModel> fifthDependency) {
        return new ModelProvider(firstDependency, secondDependency, thirdDependency, fourthDependency, fifthDependency);
    }

    @Override
    public ModelBundle get() {
        return newBundle(this.firstDependency.get(), this.secondDependency.get(), this.thirdDependency.get(), this.fourthDependency.get(), this.fifthDependency.get());
    }
}
