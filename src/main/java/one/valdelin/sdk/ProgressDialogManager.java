/*
 * Keeps one shared progress dialog that shows a Lottie animation chosen by resource id. show first
 * dismisses any open dialog and then builds a new one; if any step throws, it builds the dialog
 * again with the bundled animation. dismiss closes and clears the stored dialog, so a second call
 * does nothing.
 */
package one.valdelin.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.airbnb.lottie.LottieAnimationView;

public final class ProgressDialogManager {

    public Dialog dialog;

    public static ProgressDialogManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ProgressDialogManager getInstance() {
        if (instance == null) {
            instance = new ProgressDialogManager();
        }
        return instance;
    }

    /**
     * A second call before dismiss() closes the earlier dialog first.
     */
    public void show(Context context, int resId) {

        try {
            dismiss();
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sdk_custom_prograss_dialog);
            LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.animationView);
            lottieAnimationView.setFailureListener(new AnimationErrorListener(lottieAnimationView));
            // Any exception from these steps leads to the catch, which rebuilds the dialog with
            // R.raw.clockwithborders.
            lottieAnimationView.setAnimation(resId);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The user cannot close it with back or an outside tap, so dismiss() must be called
            // when the work ends.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {

            // Fall back to the bundled clock animation
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sdk_custom_prograss_dialog);
            LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.animationView);
            lottieAnimationView.setAnimation(R.raw.clockwithborders);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
