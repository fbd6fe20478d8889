/*
 * Stateless theme callback that sets a text view's text color to the palette muted color.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.widget.TextView;

final class LoadingTitleBinding extends Lambda implements kotlin.jvm.functions.Function2 {
    public static final LoadingTitleBinding INSTANCE = new LoadingTitleBinding(2);

    public LoadingTitleBinding(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        TextView textView = (TextView) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // The title uses the same muted role as the status line, so both change together on a
        // theme switch.
        textView.setTextColor(nativeTheme.getMutedColor());
        return kotlin.Unit.INSTANCE;
    }
}
