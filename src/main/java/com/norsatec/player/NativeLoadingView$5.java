package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.widget.TextView;

final class NativeLoadingView$5 extends Lambda implements kotlin.jvm.functions.Function2 {
    public static final NativeLoadingView$5 INSTANCE = new NativeLoadingView$5(2);

    public NativeLoadingView$5(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        TextView textView = (TextView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // The title shares the muted color with the status line, so both change together on
        // applyTheme.
        textView.setTextColor(nativeTheme.getMutedColor());
        return kotlin.Unit.INSTANCE;
    }
}
