/*
 * Wraps any drawable as a Glide resource. recycle does nothing, and the size is estimated at 4
 * bytes per intrinsic pixel.
 */
package app.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class DefaultDrawableResource extends DrawableResource {
  private DefaultDrawableResource(Drawable drawable) {
    super(drawable);
  }

  static Resource wrap(Drawable drawable) {
    return drawable != null ? new DefaultDrawableResource(drawable) : null;
  }

  @Override
  public void recycle() {

  }

  @Override
  public Class getResourceClass() {
    return drawable.getClass();
  }

  @Override
  public int getSize() {
    // A zero width or height gives 0, which is raised to 1.
    return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
  }
}
