/*
 * Passes any model straight through as its own data. The loader accepts every model and keys it by
 * the model object. Its fetcher hands that same object back to the callback at once. Loader and
 * factory are single shared instances, and neither holds per-request state.
 */
package loader;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.DataFetcher.DataCallback;

import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ObjectModelLoader implements ModelLoader {

    private static final ObjectModelLoader INSTANCE = new ObjectModelLoader();

    public static ObjectModelLoader getInstance() {
        return INSTANCE;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return new ModelLoader.LoadData(new ObjectKey(model), new ObjectDataFetcher(model));
    }

    @Override
    public boolean handles(Object model) {
        // Accepts every model, including ones other loaders could handle.
        return true;
    }

    public static class Factory implements ModelLoaderFactory {

        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance() {
            return INSTANCE;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return ObjectModelLoader.getInstance();
        }
    }

    /**
     * Holds no resources, so cleanup and cancel have nothing to release or stop.
     */
    private static class ObjectDataFetcher implements DataFetcher {

        private final Object model;

        ObjectDataFetcher(Object model) {
            this.model = model;
        }

        @Override
        public Class getDataClass() {
            // The data class reported is the model's runtime class, so decoders downstream are
            // matched against that exact type.
            return model.getClass();
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }

        @Override
        public void cancel() {
            // Do nothing.
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(Priority priority, DataCallback callback) {
            // Delivers the model on the calling thread before returning, so no load is ever left
            // running.
            callback.onDataReady(model);
        }
    }
}
