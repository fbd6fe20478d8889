package com.norsatec.player;

import H1.i;

import android.widget.TextView;

final class NativeLoadingView$4 extends i implements G1.p_2 {
    public static final NativeLoadingView$4 INSTANCE = new NativeLoadingView$4(2);

    public NativeLoadingView$4(int arity) {
        super(arity);
    }

    @Override
    public final Object f(Object target, Object palette) {
        TextView textView = (TextView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // The status line uses the muted color, which fromJson requires to reach a contrast of at
        // least 4.5 against surface.
        textView.setTextColor(nativeTheme.getMutedColor());
        return v1.f_2.c;
    }
}
