/*
 * Stand-in for Media3's androidx.media3.datasource.DataSource (not served by the registries here):
 * only the factory type that media sources are built over.
 */
package androidx.media3.datasource;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }
}
