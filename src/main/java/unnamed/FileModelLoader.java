package unnamed;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Accepts any File and passes it through as its own resource; size and options are ignored.
 */
public class FileModelLoader implements ModelLoader<File, File> {

    @Override
    public Resource<File> buildLoadData(@NonNull File model, int width, int height, @NonNull LoadOptions options) {
        return new FileResource(model);
    }

    @Override
    public boolean handles(@NonNull File model, @NonNull LoadOptions options) {
        return true;
    }
}
