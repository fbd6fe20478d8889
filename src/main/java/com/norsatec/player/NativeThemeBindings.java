/*
 * Keeps the current theme and, per target object, a map from role name to a callback that
 * reapplies one binding. bind stores the callback and applies the current theme at once;
 * applyTheme swaps the theme and runs the stored callbacks with it. Targets are weak map keys and
 * callbacks reach them only through weak references, so registration alone does not keep a target
 * alive.
 */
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
    public final WeakHashMap<Object, Map<String, kotlin.jvm.functions.Function1<NativeTheme, kotlin.Unit>>> targets = new WeakHashMap<>();

    public NativeThemeBindings(NativeTheme theme) {
        this.theme = theme;
    }

    /**
     * Binding the same role on the same target again replaces the earlier callback; either way the
     * new binding runs right away with the current theme.
     */
    public final <T> void bind(T target, String role, kotlin.jvm.functions.Function2<? super T, ? super NativeTheme, kotlin.Unit> binding) {
        WeakReference<Object> targetRef = new WeakReference<>(target);
        Map<String, kotlin.jvm.functions.Function1<NativeTheme, kotlin.Unit>> roles = targets.get(target);
        if (roles == null) {
            roles = new LinkedHashMap<>();
            targets.put(target, roles);
        }
        roles.put(role, new WeakTargetBinding(targetRef, binding));
        binding.invoke(target, theme);
    }

    public final void applyTheme(NativeTheme nativeTheme) {
        // The field is set before any callback runs, so a bind made from inside a callback applies
        // the new theme; a callback whose target was collected does nothing.
        theme = nativeTheme;
        Collection<Map<String, kotlin.jvm.functions.Function1<NativeTheme, kotlin.Unit>>> values = targets.values();
        Iterable snapshot = kotlin.collections.CollectionsKt.toList(values);
        // Collect every binding first so callbacks run on a stable snapshot.
        ArrayList<kotlin.jvm.functions.Function1<NativeTheme, kotlin.Unit>> callbacks = new ArrayList<>();
        for (Map<String, kotlin.jvm.functions.Function1<NativeTheme, kotlin.Unit>> roles : (Iterable<Map<String, kotlin.jvm.functions.Function1<NativeTheme, kotlin.Unit>>>) snapshot) {
            callbacks.addAll(kotlin.collections.CollectionsKt.toList(roles.values()));
        }
        int size = callbacks.size();
        for (int index = 0; index < size; index++) {
            callbacks.get(index).invoke(nativeTheme);
        }
    }
}
