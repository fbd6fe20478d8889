package com.norsatec.player;

// Replaces a matched credential assignment with "<name>=***".
final class LogSafety$text$2 extends H1.i implements G1.l_2 {
    public static final LogSafety$text$2 INSTANCE = new LogSafety$text$2(1);

    @Override
    public final Object invoke(Object o) {
        O1.d_2 match = (O1.d_2) o;
        // Group 1 is the field name, and the value and any quotes are dropped. For example,
        // password: "x" becomes password=***.
        return (String) ((O1.c_2) match.a()).get(1) + "=***";
    }

    public LogSafety$text$2(int arity) {
        super(arity);
    }
}
