/*
 * Loads local Uri models with a file, content or android.resource scheme through a
 * ContentResolver. LocalUriLoader itself only checks the scheme and pairs an ObjectKey of the Uri
 * with a fetcher; the choice of fetcher is left to a UriFetcherProvider. Each nested factory is
 * both that provider and a ModelLoaderFactory, and it passes itself to the loader it builds.
 * Registering a given factory therefore decides which Glide local fetcher reads the data: an asset
 * file descriptor, a stream or a file descriptor.
 */
package loader;

import android.content.ContentResolver;
import android.net.Uri;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocalUriLoader implements ModelLoader {

    /**
     * Schemes are compared exactly with Uri.getScheme(); a null scheme is not in the set, so Uris
     * without a scheme are rejected.
     */
    private static final Set SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("file", "content", "android.resource")));
    private final UriFetcherProvider fetcherProvider;

    public LocalUriLoader(UriFetcherProvider fetcherProvider) {
        this.fetcherProvider = fetcherProvider;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadDataForUri((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return isSupportedScheme((Uri) model);
    }

    public ModelLoader.LoadData buildLoadDataForUri(Uri uri, int width, int height, Options options) {
        // The key wraps the Uri itself, so equal Uris give equal keys, while a new fetcher is
        // built for every call.
        return new ModelLoader.LoadData(new ObjectKey(uri),
            fetcherProvider.buildFetcher(uri));
    }

    public boolean isSupportedScheme(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Every loader this factory builds shares its one ContentResolver and reads through
     * AssetFileDescriptorLocalUriFetcher.
     */
    public static final class FileDescriptorFactory implements ModelLoaderFactory,
        UriFetcherProvider {

        private final ContentResolver contentResolver;

        public FileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public com.bumptech.glide.load.data.DataFetcher buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher(
                contentResolver, uri);
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // multiFactory is not consulted; the factory passes itself in as the fetcher provider.
            return new LocalUriLoader(this);
        }
    }

    /**
     * Picks the DataFetcher for a Uri, which lets one loader class serve several data types.
     */
    public interface UriFetcherProvider {
        com.bumptech.glide.load.data.DataFetcher buildFetcher(Uri uri);
    }

    /**
     * Same wiring as FileDescriptorFactory, but the fetcher is StreamLocalUriFetcher.
     */
    public static class StreamFactory implements ModelLoaderFactory,
        UriFetcherProvider {

        private final ContentResolver contentResolver;

        public StreamFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public com.bumptech.glide.load.data.DataFetcher buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.StreamLocalUriFetcher(contentResolver, uri);
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader(this);
        }
    }

    /**
     * Same wiring again, here with FileDescriptorLocalUriFetcher as the fetcher.
     */
    public static class ThumbnailFactory implements ModelLoaderFactory,
        UriFetcherProvider {

        private final ContentResolver contentResolver;

        public ThumbnailFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public com.bumptech.glide.load.data.DataFetcher buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher(
                contentResolver,
                uri);
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader(this);
        }
    }

}
