/*
 * Gives the start and repeat callbacks empty bodies, so subclasses override only onAnimationEnd
 * and onAnimationCancel.
 */
package navigation;

public abstract class SimpleAnimatorListener implements android.animation.Animator.AnimatorListener {
    @Override public void onAnimationStart(android.animation.Animator animation) {}
    @Override public void onAnimationRepeat(android.animation.Animator animation) {}
}
