package com.norsatec.player;

import H1.i;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

final class NativeLoadingView$3 extends i implements G1.p_2 {
    public static final NativeLoadingView$3 INSTANCE = new NativeLoadingView$3(2);

    public NativeLoadingView$3(int arity) {
        super(arity);
    }

    @Override
    public final Object f(Object target, Object palette) {
        ProgressBar progressBar = (ProgressBar) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // The spinner uses the focus color, which the refined navy theme sets to the same value as
        // the brand color.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(nativeTheme.getFocusColor()));
        return v1.f_2.c;
    }
}
