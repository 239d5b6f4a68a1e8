/*
 * Registers with Glide a loader for InputStream models that hands the caller's stream straight
 * back as the data to decode. In registerComponents, the factory's loader creates one fetcher per
 * request. That fetcher returns the model object itself, closes it in cleanup and reports an id
 * drawn at random when the fetcher was made. Because that id differs on every load, two loads of
 * equal streams never share a cache key unless the caller adds one. No state is kept between
 * requests.
 */
package belretia.jeancoutu.uploader.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Lets Glide load an InputStream model, as both adapters do with the Drive and Dropbox streams.
 * Named in the manifest's GlideModule meta-data. Each stream gets its own id, since an open stream
 * has no stable key; callers that want caching add a signature.
 */
public class InputStreamGlideModule implements GlideModule {

    /**
     * Nothing is changed here, so Glide's builder defaults stand.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The model type and the data type are both InputStream, so the loader needs no
        // conversion.
        glide.register(InputStream.class, InputStream.class, new ModelLoaderFactory<InputStream, InputStream>() {
            @Override
            public ModelLoader<InputStream, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new StreamModelLoader<InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(final InputStream model, int width, int height) {
                        // The id is drawn once per fetcher, so getId gives the same value for the
                        // whole of one load.
                        final String id = UUID.randomUUID().toString();
                        return new DataFetcher<InputStream>() {
                            @Override
                            public InputStream loadData(Priority priority) {
                                // The caller's stream object is handed over as it is, read from
                                // wherever its position stands.
                                return model;
                            }

                            @Override
                            public void cleanup() {
                                try {
                                    // Cleanup closes the caller's stream once Glide is done with
                                    // it, so the stream cannot be loaded again afterwards; an
                                    // IOException on close is ignored.
                                    model.close();
                                } catch (IOException e) {
                                    // already closed
                                }
                            }

                            @Override
                            public String getId() {
                                return id;
                            }

                            // Cancelling does nothing here; the stream stays open until cleanup
                            // runs.
                            @Override
                            public void cancel() {
                            }
                        };
                    }
                };
            }

            // The factory holds no state, so there is nothing to release.
            @Override
            public void teardown() {
            }
        });
    }
}
