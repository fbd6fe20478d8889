/*
 * Holds the writer function given at construction, which takes a string and returns a Boolean; the
 * reader argument is not kept.
 */
package com.norsatec.player;

public final class NativeThemeCache {
    public final kotlin.jvm.functions.Function1<? super String, Boolean> writer;

    public NativeThemeCache(kotlin.jvm.functions.Function0<String> reader, kotlin.jvm.functions.Function1<? super String, Boolean> writer) {
        this.writer = writer;
    }
}
