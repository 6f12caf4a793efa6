/*
 * Deprecated callback handed a Context and a GlideBuilder to configure.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

@Deprecated
public interface InitCallback {
    void initialize(@NonNull Context context, @NonNull GlideBuilder onSuccess);
}
