/*
 * Accepts an event message and returns without using it.
 */
package com.welvarix.launcher.preview;

/** QA event hook; currently does nothing. */
final class QaLog {
    static void event(String message) {}
}
