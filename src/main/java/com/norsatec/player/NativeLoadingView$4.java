package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.widget.TextView;

final class NativeLoadingView$4 extends Lambda implements kotlin.jvm.functions.Function2 {
    public static final NativeLoadingView$4 INSTANCE = new NativeLoadingView$4(2);

    public NativeLoadingView$4(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        TextView textView = (TextView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // The status line uses the muted color, which fromJson requires to reach a contrast of at
        // least 4.5 against surface.
        textView.setTextColor(nativeTheme.getMutedColor());
        return kotlin.Unit.INSTANCE;
    }
}
