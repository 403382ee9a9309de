/*
 * Adapts Android Uri models with an http or https scheme to network loading: the Uri is rewritten
 * as a GlideUrl and handed to a delegate loader. The nested Factory gets that delegate from the
 * MultiModelLoaderFactory as whichever loader is registered for GlideUrl to InputStream, so that
 * loader does the actual fetch. Both handles() and buildLoadData() cast the model to Uri.
 */
package loader;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class HttpUriLoader implements ModelLoader {

    /**
     * The match is exact and case-sensitive against Uri.getScheme(); a Uri with no scheme gives
     * null, which is not in the set, so it is not handled.
     */
    private static final Set SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));
    private final ModelLoader delegate;

    public HttpUriLoader(ModelLoader urlLoader) {
        delegate = urlLoader;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataForUrl((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isSupportedScheme((Uri) model);
    }

    public ModelLoader.LoadData buildLoadDataForUrl(Uri uri, int width, int height, Options options) {
        // The whole Uri string, query and fragment included, becomes the GlideUrl passed on.
        GlideUrl url = new GlideUrl(uri.toString());
        return delegate.buildLoadData(url, width, height, options);
    }

    public boolean isSupportedScheme(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    public static class Factory implements ModelLoaderFactory {

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new HttpUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }
    }

}
