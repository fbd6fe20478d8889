package com.norsatec.player;

import H1.i;

import android.content.res.ColorStateList;
import android.widget.ImageView;

final class NativeLoadingView$2 extends i implements G1.p_2 {
    public static final NativeLoadingView$2 INSTANCE = new NativeLoadingView$2(2);

    public NativeLoadingView$2(int arity) {
        super(arity);
    }

    @Override
    public final Object f(Object target, Object palette) {
        ImageView imageView = (ImageView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // The icon is tinted with the brand color. Its drawable was mutated beforehand, so the
        // tint stays on this view.
        imageView.setImageTintList(ColorStateList.valueOf(nativeTheme.getBrandColor()));
        return v1.f_2.c;
    }
}
