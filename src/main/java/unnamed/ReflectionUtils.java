package unnamed;

/**
 * Static helpers that all go through a single ReflectionFactory chosen when the class loads.
 */
@SuppressWarnings("All")
public class ReflectionUtils {

    public static final ReflectionFactory factory;
    public static final KotlinClass[] emptyArray;

    public static String getRenderedName(RenderableLambda lambda) {
        return factory.getRenderedName(lambda);
    }

    /**
     * @noinspection rawtypes
     */
    public static DeclarationContainer getKotlinClass(Class javaClass) {
        return factory.getKotlinClass(javaClass, "");
    }

    /**
     * @noinspection rawtypes
     */
    public static KotlinPackage getKotlinPackage(PackageReference reference) {
        return factory.getKotlinPackage(reference);
    }

    /**
     * @noinspection rawtypes
     */
    public static KotlinFunction getFunction(FunctionReference reference) {
        return factory.getFunction(reference);
    }

    /**
     * @noinspection rawtypes
     */
    public static KotlinClass getKClass(Class javaClass) {
        return factory.getKClass(javaClass);
    }

    public static String renderType(TypeReference type) {
        return factory.renderType(type);
    }

    static {
        // The full implementation is only on the classpath when Kotlin reflection is bundled; it
        // is looked up by name so its absence is not a link error.
        ReflectionFactory impl = null;

        // Falls back to the plain factory when the full reflection implementation is not usable
        try {
            Class implClass = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
            impl = (ReflectionFactory) implClass.newInstance();
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException ignored) {
        }

        if (impl == null) {
            impl = new ReflectionFactory();
        }

        factory = impl;
        // A shared zero-length array, so callers need not allocate empty ones.
        emptyArray = new KotlinClass[0];
    }
}
