// Stand-in for the AnyLayer dialog library's dialog layer (per.goweii.anylayer.DialogLayer), over android.app.Dialog.
package per.goweii.anylayer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/** A full-screen dialog: the background colour fills the screen, the content sits in the middle. */
public class DialogLayer extends Layer {
    private final Dialog dialog;
    private final FrameLayout frame;
    private boolean cancelOnTouchOutside;

    public DialogLayer(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        frame = new FrameLayout(dialog.getContext());
        // Touches on the content are taken by the content, so this sees only touches outside it.
        frame.setOnClickListener(v -> {
            if (cancelOnTouchOutside) dismiss();
        });
        dialog.setContentView(frame);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public DialogLayer contentView(int layoutId) {
        frame.removeAllViews();
        View content = LayoutInflater.from(frame.getContext()).inflate(layoutId, frame, false);
        ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
        content.setClickable(true);
        frame.addView(content);
        return this;
    }

    public DialogLayer cancelableOnTouchOutside(boolean cancelable) {
        cancelOnTouchOutside = cancelable;
        return this;
    }

    public DialogLayer cancelableOnKeyBack(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogLayer backgroundColorRes(int colorRes) {
        frame.setBackgroundColor(ContextCompat.getColor(frame.getContext(), colorRes));
        return this;
    }

    /** Binds the listener to each of the content's views with the given ids. */
    public DialogLayer onClick(OnClickListener listener, int... viewIds) {
        for (int id : viewIds) {
            // Binds at once, so contentView must come first and an absent id throws; AnyLayer
            // binds when the layer is shown.
            frame.findViewById(id).setOnClickListener(v -> listener.onClick(this, v));
        }
        return this;
    }

    @Override
    public void show() {
        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }
}
