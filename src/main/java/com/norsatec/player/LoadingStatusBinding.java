/*
 * Stateless theme callback that sets a text view's text color to the palette muted color.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.widget.TextView;

final class LoadingStatusBinding extends Lambda implements kotlin.jvm.functions.Function2 {
    public static final LoadingStatusBinding INSTANCE = new LoadingStatusBinding(2);

    public LoadingStatusBinding(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        TextView textView = (TextView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // Muted is one of the colors fromJson checks against surface at a contrast of at least
        // 4.5.
        textView.setTextColor(nativeTheme.getMutedColor());
        return kotlin.Unit.INSTANCE;
    }
}
