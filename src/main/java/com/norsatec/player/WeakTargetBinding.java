/*
 * Adapts a two-argument binding into a one-argument theme callback for a single target, reaching
 * that target only through a weak reference.
 */
package com.norsatec.player;

import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;

final class WeakTargetBinding extends Lambda implements kotlin.jvm.functions.Function1 {
    public final WeakReference targetRef;
    public final kotlin.jvm.functions.Function2 binding;

    public WeakTargetBinding(WeakReference targetRef, kotlin.jvm.functions.Function2 binding) {
        super(1);
        this.targetRef = targetRef;
        this.binding = binding;
    }

    @Override
    public final Object invoke(Object palette) {
        NativeTheme nativeTheme = (NativeTheme) palette;
        Object target = this.targetRef.get();
        // After the target is collected get returns null, and the call does nothing instead of
        // failing on the missing target.
        if (target != null) {
            this.binding.invoke(target, nativeTheme);
        }
        return kotlin.Unit.INSTANCE;
    }
}
