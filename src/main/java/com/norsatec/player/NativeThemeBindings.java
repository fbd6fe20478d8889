package com.norsatec.player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * Re-applies palette assignments to registered targets when the theme
 * changes. Targets are held weakly, one binding per role and target.
 */
public final class NativeThemeBindings {
    public NativeTheme theme;
    public final WeakHashMap<Object, Map<String, G1.l_2>> targets = new WeakHashMap<>();

    public NativeThemeBindings(NativeTheme theme) {
        this.theme = theme;
    }

    /**
     * A second bind for the same target and role replaces the first one. The binding runs at once
     * with the current theme.
     */
    public final void bind(Object target, String role, G1.p_2 binding) {
        WeakReference<Object> targetRef = new WeakReference<>(target);
        Map<String, G1.l_2> roles = targets.get(target);
        if (roles == null) {
            roles = new LinkedHashMap<>();
            targets.put(target, roles);
        }
        // The callback reaches the target only through a weak reference, so this map value does
        // not keep its weak key alive.
        roles.put(role, new NativeThemeBindings$bind$2(targetRef, binding));
        binding.f(target, theme);
    }

    public final void applyTheme(NativeTheme nativeTheme) {
        // The theme is stored before any callback runs, so a bind made from inside a callback
        // applies the new theme.
        theme = nativeTheme;
        Collection<Map<String, G1.l_2>> values = targets.values();
        Iterable snapshot = w1.h_2.S(values);
        // Collect every binding first so callbacks run on a stable snapshot.
        ArrayList<G1.l_2> callbacks = new ArrayList<>();
        for (Map<String, G1.l_2> roles : (Iterable<Map<String, G1.l_2>>) snapshot) {
            callbacks.addAll(w1.h_2.S(roles.values()));
        }
        int size = callbacks.size();
        for (int index = 0; index < size; index++) {
            callbacks.get(index).invoke(nativeTheme);
        }
    }
}
