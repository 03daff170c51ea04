/*
 * The hub's movies and series entry: the cinema catalogue screen with the kind CentralActivity.open
 * sends, a "vod" content extra and "movies" or "series" as the hub catalogue kind. Any other launch
 * is refused.
 */
package com.welvarix.app.channels.standalone;

import com.welvarix.cinemacentral.MainActivity;

public final class MainContentActivity extends MainActivity {
    @Override protected String catalogKind() {
        final String kind = getIntent().getStringExtra("tq_launcher_hub_catalog_kind");
        return "vod".equals(getIntent().getStringExtra("com.welvarix.app.canais.CONTENT"))
                && ("movies".equals(kind) || "series".equals(kind)) ? kind : null;
    }
}
