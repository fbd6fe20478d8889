/*
 * Theme callback that paints a loading view's background with the palette background color, made
 * translucent when sharedSpace is set.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.view.View;

final class LoadingBackgroundBinding extends Lambda implements kotlin.jvm.functions.Function2 {
    public final boolean sharedSpace;

    public LoadingBackgroundBinding(boolean sharedSpace) {
        super(2);
        this.sharedSpace = sharedSpace;
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        View view = (NativeLoadingView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        int backgroundColor = nativeTheme.getBackgroundColor();
        // withOpacity keeps the color's RGB and sets alpha to 51 of 255, about 20% opaque;
        // otherwise the fully opaque palette color is used.
        view.setBackgroundColor(this.sharedSpace ? NativeTheme.withOpacity(backgroundColor, 51) : backgroundColor);
        return kotlin.Unit.INSTANCE;
    }
}
