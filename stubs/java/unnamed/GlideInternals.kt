// Stand-in for Glide's package-private com.bumptech.glide.module.RegistersComponents, which AppModule implements.
package unnamed

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry

interface ComponentRegistrar {
    fun registerComponents(context: Context, glide: Glide, registry: Registry)
}
