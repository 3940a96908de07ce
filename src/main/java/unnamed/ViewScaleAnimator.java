/*
 * Back-gesture helper that shrinks a view by a fixed pixel amount as progress rises, taken from
 * two dimension resources. The view scales toward its bottom edge, while its children are
 * counter-scaled vertically so they keep their proportions. createScaleAnimator returns an
 * AnimatorSet that brings the scales back to 1.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public final class ViewScaleAnimator extends BackAnimationHelper {

  public final float maxWidth;
  public final float maxHeight;

  public ViewScaleAnimator(View v) {
    super(v);
    Resources resources = v.getResources();
    // getDimension returns pixels, so maxWidth and maxHeight are absolute shrink amounts, not
    // fractions.
    maxWidth = resources.getDimension(2131165411);
    maxHeight = resources.getDimension(2131165412);
  }

  public final AnimatorSet createScaleAnimator() {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f));
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        // Only children's SCALE_Y is animated back, since applyProgress changes only their
        // vertical scale.
        animatorSet.playTogether(ObjectAnimator.ofFloat(viewGroup.getChildAt(i), View.SCALE_Y, 1.0f));
      }
    }
    animatorSet.setInterpolator(new PresetInterpolator(1));
    return animatorSet;
  }

  public final void applyProgress(float f) {
    float internalProgress = interpolator.getInterpolation(f);
    View child = view;
    float width = child.getWidth();
    float height = child.getHeight();
    // A view not yet laid out has zero size; returning here avoids dividing by zero in the ratios.
    if (width <= 0.0f || height <= 0.0f) {
      return;
    }
    // Each ratio turns the pixel amount into a scale fraction. With maxWidth 40 and width 400 the
    // ratio is 0.1, so at full progress scaleX is 0.9.
    float widthRatio = maxWidth / width;
    float heightRatio = maxHeight / height;
    float xFactor = Interpolators.lerp(0.0f, widthRatio, internalProgress);
    float yFactor = Interpolators.lerp(0.0f, heightRatio, internalProgress);
    float childX = 1.0f - xFactor;
    float childY = 1.0f - yFactor;
    child.setScaleX(childX);
    // Pivot at the bottom edge makes the view shrink toward its bottom.
    child.setPivotY(height);
    child.setScaleY(childY);
    if (child instanceof ViewGroup) {
      ViewGroup childrenViewGroup = (ViewGroup) child;
      for (int i = 0; i < childrenViewGroup.getChildCount(); i++) {
        View grandChild = childrenViewGroup.getChildAt(i);
        // Setting each child's pivot to minus its top places the pivot at the parent's top edge,
        // in the child's own coordinates.
        grandChild.setPivotY(-grandChild.getTop());
        // The child's vertical scale times the parent's childY equals childX, so children scale
        // evenly. With childX 0.9 and childY 0.8 a child gets 1.125, a net 0.9; a zero childY
        // falls back to 1.
        grandChild.setScaleY(childY != 0.0f ? childX / childY : 1.0f);
      }
    }
  }
}
