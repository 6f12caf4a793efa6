// Stand-in for the AnyLayer dialog library's entry point (per.goweii.anylayer.AnyLayer).
package per.goweii.anylayer;

import android.content.Context;

public class AnyLayer {
    public static DialogLayer dialog(Context context) {
        return new DialogLayer(context);
    }
}
