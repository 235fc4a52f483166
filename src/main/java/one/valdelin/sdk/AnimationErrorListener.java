/*
 * Lottie failure callback: when an animation fails to load, the held view is switched to the
 * bundled clock animation resource instead.
 */
package one.valdelin.sdk;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieListener;

public final class AnimationErrorListener implements LottieListener<Throwable> {

   public final LottieAnimationView animationView;

   public AnimationErrorListener(LottieAnimationView animationView) {
      this.animationView = animationView;
   }

   @Override
   public void onResult(Throwable throwable) {
      animationView.setAnimation(R.raw.clockwithborders);
   }
}
