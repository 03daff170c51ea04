/*
 * The series catalogue entry: the cinema catalogue screen fixed to the "series" kind.
 */
package com.welvarix.seriescentral;

public final class MainActivity extends com.welvarix.cinemacentral.MainActivity {
    @Override protected String catalogKind() {
        return "series";
    }
}
