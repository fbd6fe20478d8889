/*
 * Stateless theme callback that tints an image view with the palette brand color.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.content.res.ColorStateList;
import android.widget.ImageView;

final class LoadingIconBinding extends Lambda implements kotlin.jvm.functions.Function2 {
    /**
     * Holds no state, so one shared instance serves every icon binding.
     */
    public static final LoadingIconBinding INSTANCE = new LoadingIconBinding(2);

    public LoadingIconBinding(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        ImageView imageView = (ImageView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // ColorStateList.valueOf gives one color for every view state, so the tint stays the same
        // when pressed, focused or disabled.
        imageView.setImageTintList(ColorStateList.valueOf(nativeTheme.getBrandColor()));
        return kotlin.Unit.INSTANCE;
    }
}
