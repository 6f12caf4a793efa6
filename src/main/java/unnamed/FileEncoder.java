package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;

import java.io.File;
import java.io.IOException;

/**
 * Writes the drawable's raw buffer to the file. An IOException is reported as false rather than
 * thrown.
 */
public class FileEncoder implements ResourceEncoder<BufferedDrawable> {
    @Override
    public boolean encode(@NonNull Resource<BufferedDrawable> data, @NonNull File file, @NonNull LoadOptions options) {
        BufferedDrawable drawable = data.get();
        try {
            BufferUtils.writeToFile(drawable.getBuffer(), file);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    @NonNull
    public EncodeStrategy getEncodeStrategy(@NonNull LoadOptions options) {
        // SOURCE means the original data is written to the disk cache.
        return EncodeStrategy.SOURCE;
    }
}
