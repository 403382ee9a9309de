/*
 * Glide decoder that passes a Drawable through unchanged. It accepts every Drawable and wraps it
 * in DefaultDrawableResource, ignoring width, height and options.
 */
package app.image;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

public class DrawableDecoder implements ResourceDecoder {
  @Override
  public boolean handles(Object source, Options options) {
    return canDecodeDrawable((Drawable) source, options);
  }

  @Override
  public Resource decode(Object source, int width, int height, Options options) {
    return decodeDrawable((Drawable) source, width, height, options);
  }

  public Resource decodeDrawable(Drawable source, int width,
                                            int height, Options options) {
    // A null source gives a null resource rather than an exception.
    return DefaultDrawableResource.wrap(source);
  }

  public boolean canDecodeDrawable(Drawable source, Options options) {
    return true;
  }
}
