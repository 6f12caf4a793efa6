// Stand-in for the AnyLayer dialog library's base layer (per.goweii.anylayer.Layer).
package per.goweii.anylayer;

import android.view.View;

public abstract class Layer {
    public interface OnClickListener {
        void onClick(Layer layer, View v);
    }

    public abstract void show();

    public abstract void dismiss();

    public abstract boolean isShowing();
}
