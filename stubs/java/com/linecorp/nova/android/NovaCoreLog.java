/*
 * Part of the stand-in for LINE's native game core (stubs/native/nova_core_cpp.c): reads back,
 * and clears, the events the core received, for a test or a try.
 */
package com.linecorp.nova.android;

public final class NovaCoreLog {
    public static native String drain();
}
