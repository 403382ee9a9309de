package app.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import frame.FrameDrawable;
import resource.Initializable;
import resource.Resource;
import util.Preconditions;

public abstract class DrawableResource implements Resource, Initializable {
  protected final Drawable drawable;

  public DrawableResource(Drawable drawable) {
    this.drawable = (Drawable) Preconditions.checkNotNull(drawable);
  }

  @Override
  public final Drawable get() {
    Drawable.ConstantState constantState = drawable.getConstantState();

    // When a constant state exists, a fresh copy is returned so callers can change bounds or state
    // without touching the held drawable. Drawables without one are shared as is.
    return constantState == null ? drawable : (Drawable) constantState.newDrawable();
  }

  @Override
  public void initialize() {
    // Prepares the bitmap ahead of its first draw. Other drawable types need nothing here.
    if (drawable instanceof BitmapDrawable) {
      ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
    } else if (drawable instanceof FrameDrawable) {
      ((FrameDrawable) drawable).getFrameBitmap().prepareToDraw();
    }
  }
}
