/*
 * Runs the login of a provider on the P2SUIT transport (the OTT+ provider) through NinjaClient and
 * adapts its answer to the P2P backend: the raw catalogue goes to the backend's CatalogPreparation
 * as soon as it arrives, and a provider that refuses the account itself (HTTP 403 with code
 * account_rejected) surfaces as AccessRejectedException, whose message NinjaP2pBackend.connect
 * passes on unchanged instead of its generic connection failure.
 */
package com.welvarix.app.channels;

import android.content.Context;

/** OTT+ login on the P2SUIT transport. */
final class P2SuitP2pLoginAdapter {
    private P2SuitP2pLoginAdapter() {}

    /** The provider refused this account; the message is meant for the screen. */
    static final class AccessRejectedException extends RuntimeException {
        AccessRejectedException(String message) {
            super(message);
        }
    }

    /** Receives the raw catalogue while the login is still running. */
    interface CatalogPreparation {
        void start(NinjaCatalog rawCatalog);
    }

    static NinjaClient.Session login(String origin, Context context, String username, String password,
                                     NinjaEventSink sink, CatalogPreparation preparation) throws Exception {
        try {
            return NinjaClient.login(origin, context, username, password, sink, preparation);
        } catch (NinjaClient.LoginException e) {
            if (e.status == 403 && "account_rejected".equals(e.code)) {
                throw new AccessRejectedException("O OTT+ recusou este acesso. Fale com o seu provedor.");
            }
            throw e;
        }
    }
}
