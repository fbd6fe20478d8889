package com.norsatec.player;

// Masks the two path segments after a live/movie/series/timeshift prefix: /live/a/b/ -> /live/***/***/
final class LogSafety$text$1 extends H1.i implements G1.l_2 {
    public static final LogSafety$text$1 INSTANCE = new LogSafety$text$1(1);

    @Override
    public final Object invoke(Object o) {
        O1.d_2 match = (O1.d_2) o;
        // Only group 1, the prefix word, is kept, so segment contents never reach the output.
        return "/" + (String) ((O1.c_2) match.a()).get(1) + "/***/***/";
    }

    public LogSafety$text$1(int arity) {
        super(arity);
    }
}
