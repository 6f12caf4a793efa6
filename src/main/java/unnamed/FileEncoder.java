/*
 * Writes a GIF resource to a file by copying the drawable's underlying byte buffer, and reports
 * success as a boolean instead of throwing.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.File;
import java.io.IOException;

public class FileEncoder implements ResourceEncoder<GifDrawable> {
    @Override
    public boolean encode(@NonNull Resource<GifDrawable> data, @NonNull File file, @NonNull Options options) {
        GifDrawable drawable = data.get();
        try {
            // The file receives the raw buffer held by the GifDrawable, not re-encoded frames.
            ByteBufferUtil.toFile(drawable.getBuffer(), file);
            return true;
        } catch (IOException ignored) {
            // A failed write returns false, so the caller sees an unsuccessful encode instead of
            // an exception.
            return false;
        }
    }

    @Override
    @NonNull
    public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        // SOURCE matches what encode writes: the original data rather than a transformed result.
        return EncodeStrategy.SOURCE;
    }
}
