/*
 * Receives the progress events of a P2P provider login (the stage names NinjaClient reports, such
 * as "login", "catalog" and "keys"). NinjaP2pBackend passes a sink that discards them.
 */
package com.welvarix.app.channels;

/** Listener for P2P login events. */
interface NinjaEventSink {
    void accept(Object event);
}
