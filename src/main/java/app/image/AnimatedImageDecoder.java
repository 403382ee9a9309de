/*
 * Glide resource decoders that turn animated WebP, and animated AVIF on Android 12 and later, into
 * platform AnimatedImageDrawables. Two factories wrap one shared core in a ByteBuffer or an
 * InputStream adapter. handles sniffs the header type with the given parsers and declines any
 * non-animated type, so other registered decoders can take it. decode builds an
 * ImageDecoder.Source and decodes it with the requested size and options.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.DefaultOnHeaderDecodedListener;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class AnimatedImageDecoder {
  /**
   * Header parsers passed to ImageHeaderParserUtils to identify the image type.
   */
  private final List parsers;
  private final ArrayPool arrayPool;

  private AnimatedImageDecoder(
      List imageHeaderParsers, ArrayPool arrayPool) {
    this.parsers = imageHeaderParsers;
    this.arrayPool = arrayPool;
  }

  public static ResourceDecoder buildByteBufferDecoder(
      List imageHeaderParsers, ArrayPool arrayPool) {
    return new ByteBufferDecoder(
        new AnimatedImageDecoder(imageHeaderParsers, arrayPool));
  }

  /**
   * Below Android 12, ANIMATED_AVIF is not accepted, so only animated WebP is claimed there.
   */
  private boolean isAnimatedType(ImageType imageType) {
    return imageType == ImageType.ANIMATED_WEBP ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && imageType == ImageType.ANIMATED_AVIF);
  }

  public static ResourceDecoder buildStreamDecoder(
      List imageHeaderParsers, ArrayPool arrayPool) {
    return new StreamDecoder(
        new AnimatedImageDecoder(imageHeaderParsers, arrayPool));
  }

  Resource decodeAnimated(ImageDecoder.Source source,
      int width, int height, Options options) throws IOException {
    // DefaultOnHeaderDecodedListener applies the requested width, height and options. If the
    // result is not an AnimatedImageDrawable, an IOException is thrown so the decode fails rather
    // than returning a still image.
    Drawable drawable = ImageDecoder.decodeDrawable(source, new DefaultOnHeaderDecodedListener(width, height, options));
    if (drawable instanceof AnimatedImageDrawable) {
      return new AnimatedDrawableResource((AnimatedImageDrawable) drawable);
    } else {
      throw new IOException("Received unexpected drawable type for animated image, failing: " + drawable);
    }
  }

  boolean isAnimatedStream(InputStream is) throws IOException {
    // The array pool supplies temporary buffers for reading the stream header.
    ImageType imageType = ImageHeaderParserUtils.getType(this.parsers, is, arrayPool);
    return isAnimatedType(imageType);
  }

  boolean isAnimatedBuffer(ByteBuffer byteBuffer) throws IOException {
    ImageType imageType = ImageHeaderParserUtils.getType(this.parsers, byteBuffer);
    return isAnimatedType(imageType);
  }

  private static final class ByteBufferDecoder
      implements ResourceDecoder {
    private final AnimatedImageDecoder decoder;

    ByteBufferDecoder(AnimatedImageDecoder decoder) {
      this.decoder = decoder;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
      // The cast assumes this decoder is registered for ByteBuffer sources; any other source type
      // throws ClassCastException.
      return canDecodeBuffer((ByteBuffer) source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
      return decodeBuffer((ByteBuffer) source, width, height, options);
    }

    public Resource decodeBuffer(
        ByteBuffer buffer, int width, int height, Options options) throws IOException {
      ImageDecoder.Source source = ImageDecoder.createSource(buffer);
      return decoder.decodeAnimated(source, width, height, options);
    }

    public boolean canDecodeBuffer(ByteBuffer buffer, Options options)
        throws IOException {
      return decoder.isAnimatedBuffer(buffer);
    }
  }

  private static final class StreamDecoder
            implements ResourceDecoder {
    private final AnimatedImageDecoder decoder;

    StreamDecoder(AnimatedImageDecoder decoder) {
      this.decoder = decoder;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
      // The cast assumes this decoder is registered for InputStream sources.
      return canDecodeStream((InputStream) source, options);
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
      return decodeStream((InputStream) source, width, height, options);
    }

    public Resource decodeStream(
        InputStream inputStream, int width, int height, Options options)
        throws IOException {
      // The whole stream is read into a ByteBuffer first, and that buffer is decoded.
      ImageDecoder.Source source = ImageDecoder.createSource(ByteBufferUtil.fromStream(inputStream));
      return decoder.decodeAnimated(source, width, height, options);
    }

    public boolean canDecodeStream(InputStream inputStream, Options options)
        throws IOException {
      return decoder.isAnimatedStream(inputStream);
    }
  }

  /**
   * Glide resource holding one AnimatedImageDrawable; get returns the same instance every time.
   */
  private static final class AnimatedDrawableResource implements Resource {
    private final AnimatedImageDrawable drawable;

    AnimatedDrawableResource(AnimatedImageDrawable drawable) {
      this.drawable = drawable;
    }

    @Override
    public void recycle() {
      // Recycling stops the animation and drops its callbacks so nothing keeps animating after
      // release.
      drawable.stop();
      drawable.clearAnimationCallbacks();
    }

    @Override
    public Class getResourceClass() {
      // Reports Drawable rather than AnimatedImageDrawable as the resource class.
      return Drawable.class;
    }

    @Override
    public AnimatedImageDrawable get() {
      return drawable;
    }

    @Override
    public int getSize() {
      // Size estimate: width × height × 4 bytes per ARGB_8888 pixel, doubled. A 100×100 image
      // gives 80,000 bytes.
      return drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * Util.getBytesPerPixel(Bitmap.Config.ARGB_8888) * 2;
    }
  }
}
