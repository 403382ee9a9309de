/*
 * Base Glide resource for drawables. get hands out a new copy from the constant state when there
 * is one, so each caller gets its own drawable state, and otherwise the shared instance.
 * initialize prepares the bitmap of a BitmapDrawable, or the first frame of a GifDrawable, for
 * drawing ahead of time.
 */
package app.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableResource implements Resource, Initializable {
  protected final Drawable drawable;

  public DrawableResource(Drawable drawable) {
    // A null drawable is rejected here, so subclasses may assume it is set.
    this.drawable = Preconditions.checkNotNull(drawable);
  }

  @Override
  public final Drawable get() {
    Drawable.ConstantState constantState = drawable.getConstantState();

    return constantState == null ? drawable : constantState.newDrawable();
  }

  @Override
  public void initialize() {
    // Drawables of any other type need no preparation.
    if (drawable instanceof BitmapDrawable) {
      ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
    } else if (drawable instanceof GifDrawable) {
      ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
    }
  }
}
