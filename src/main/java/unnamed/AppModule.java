package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Registers nothing by default; subclasses override to add components.
 */
public abstract class AppModule implements ComponentRegistrar {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull ImageLoader glide, @NonNull ComponentRegistry registry) {}
}
