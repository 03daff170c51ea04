/*
 * Stand-in for Media3's androidx.media3.datasource.okhttp.OkHttpDataSource (not served by the
 * registries here): a data source that would load its requests through the given OkHttp call
 * factory. The stand-in player renders nothing, so no request is made.
 */
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.DataSource;

import okhttp3.Call;

public final class OkHttpDataSource implements DataSource {
    private final Call.Factory callFactory;

    private OkHttpDataSource(Call.Factory callFactory) {
        this.callFactory = callFactory;
    }

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        @Override public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory);
        }
    }
}
