/*
 * Stateless theme callback that tints a progress bar's indeterminate drawable with the palette
 * focus color.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

final class LoadingSpinnerBinding extends Lambda implements kotlin.jvm.functions.Function2 {
    public static final LoadingSpinnerBinding INSTANCE = new LoadingSpinnerBinding(2);

    public LoadingSpinnerBinding(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object target, Object palette) {
        ProgressBar progressBar = (ProgressBar) target;
        NativeTheme nativeTheme = (NativeTheme) palette;
        // Only the indeterminate tint is set, which is the drawable a spinner in indeterminate
        // mode shows; a determinate progress drawable would keep its own color.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(nativeTheme.getFocusColor()));
        return kotlin.Unit.INSTANCE;
    }
}
