package com.norsatec.player;

import H1.i;

import java.lang.ref.WeakReference;

final class NativeThemeBindings$bind$2 extends i implements G1.l_2 {
    public final WeakReference targetRef;
    public final G1.p_2 binding;

    public NativeThemeBindings$bind$2(WeakReference targetRef, G1.p_2 binding) {
        super(1);
        this.targetRef = targetRef;
        this.binding = binding;
    }

    @Override
    public final Object invoke(Object palette) {
        NativeTheme nativeTheme = (NativeTheme) palette;
        Object target = this.targetRef.get();
        // Targets that have been collected are skipped silently. The binding runs only while its
        // target is still reachable.
        if (target != null) {
            this.binding.f(target, nativeTheme);
        }
        return v1.f_2.c;
    }
}
