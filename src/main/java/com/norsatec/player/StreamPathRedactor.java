/*
 * Replacement callback for Regex.replace that rebuilds each matched stream path from its captured
 * prefix word and masks what follows; it holds no state.
 */
package com.norsatec.player;

// Masks the two path segments after a live/movie/series/timeshift prefix: /live/a/b/ -> /live/***/***/
final class StreamPathRedactor extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final StreamPathRedactor INSTANCE = new StreamPathRedactor(1);

    @Override
    public final Object invoke(Object o) {
        kotlin.text.MatchResult match = (kotlin.text.MatchResult) o;
        return "/" + (String) ((java.util.List<String>) match.getGroupValues()).get(1) + "/***/***/";
    }

    public StreamPathRedactor(int arity) {
        super(arity);
    }
}
