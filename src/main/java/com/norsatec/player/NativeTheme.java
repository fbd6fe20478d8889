/*
 * Parses, checks and holds a theme: fromJson accepts a size-limited JSON object, demands a light
 * or dark scheme and a six-digit hex color for each of the fourteen palette keys, stores them
 * opaque and rejects palettes whose text contrast is below 4.5. The static helpers compute
 * relative luminance and contrast ratio and blend two colors per channel. Getters read single
 * roles from the map, toJson writes the theme back in the shape fromJson reads, and equality
 * covers id, scheme and colors. A built-in theme is parsed from a constant string when the class
 * loads.
 */
package com.norsatec.player;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

/*
 * A validated theme: an id, a light or dark scheme and one opaque color for
 * every palette key. Text roles must keep a contrast ratio of at least 4.5.
 */
public final class NativeTheme {
    public final String id;
    public final String scheme;
    public final LinkedHashMap<String, Integer> colors;
    public final LinkedHashMap colorCache = new LinkedHashMap();
    /**
     * This order is the insertion order of each colors map fromJson builds; fromJson requires
     * every one of these keys and ignores any other palette entry.
     */
    public static final List<String> paletteKeys = CollectionsKt.listOf(new String[]{
        "background", "surface", "raised", "text", "muted", "action",
        "onAction", "selected", "focus", "brand", "border", "success",
        "warning", "destructive"
    });
    /**
     * Parsed through fromJson when the class initializes, so it passes the same checks; a string
     * failing them would make class initialization fail.
     */
    public static final NativeTheme refinedNavyTheme = NativeTheme.Companion.fromJson(
        "{\"id\":\"refined-navy\",\"scheme\":\"dark\",\"palette\":{"
            + "\"background\":\"#0C1420\",\"surface\":\"#142030\",\"raised\":\"#203047\","
            + "\"text\":\"#F3F5F7\",\"muted\":\"#A7B3C5\",\"action\":\"#3475AF\","
            + "\"onAction\":\"#FFFFFF\",\"selected\":\"#203A54\",\"focus\":\"#D0B57C\","
            + "\"brand\":\"#D0B57C\",\"border\":\"#8492A8\",\"success\":\"#6EDAA0\","
            + "\"warning\":\"#F5C768\",\"destructive\":\"#FF8585\"}}");

    public static final class Companion {

        /**
         * Any failure, including a JSONException for a missing or mistyped field, leaves through
         * the catch unchanged, so callers see the original exception rather than a wrapper. The
         * size limit counts chars, not bytes.
         */
        public static NativeTheme fromJson(String json) {
            try {
                if (json.length() > 8192) {
                    throw new IllegalArgumentException("Theme payload too large");
                }
                JSONObject root = new JSONObject(json);
                String id = root.getString("id");
                String scheme = root.getString("scheme");
                if (StringsKt.isBlank(id) || id.length() > 128) {
                    throw new IllegalArgumentException("Invalid theme identifier");
                }
                // The match is exact, so "Dark" or " dark" is rejected.
                if (!Intrinsics.areEqual(scheme, "light") && !Intrinsics.areEqual(scheme, "dark")) {
                    throw new IllegalArgumentException("Invalid theme scheme");
                }
                JSONObject palette = root.getJSONObject("palette");
                Iterable<String> keys = NativeTheme.paletteKeys;
                // For the 14 palette keys mapCapacity gives 19 (14 / 0.75 + 1, truncated), so the
                // floor of 16 does not change it.
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keys, 10));
                if (capacity < 16) {
                    capacity = 16;
                }
                LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>(capacity);
                for (String key : keys) {
                    String hex = palette.getString(key);
                    Pattern colorPattern = Pattern.compile("^#[0-9a-fA-F]{6}$");
                    // The anchored pattern allows exactly # plus six hex digits, so "#FFF",
                    // "#FF000000" and color names are rejected.
                    if (!colorPattern.matcher(hex).matches()) {
                        throw new IllegalArgumentException("Invalid theme color: " + key);
                    }
                    // After the regex the digits are at most 0xFFFFFF, so the parse cannot fail or
                    // overflow; OR-ing -16777216 sets the alpha byte, so 3475AF becomes 0xFF3475AF
                    // after the cast.
                    String digits = hex.substring(1);
                    CharsKt.checkRadix(16);
                    // Colors are stored fully opaque.
                    linkedHashMap.put(key, (int) (Long.parseLong(digits, 16) | -16777216));
                }
                NativeTheme nativeTheme = new NativeTheme(id, scheme, linkedHashMap);
                // Only these three pairs are checked: text on surface, muted on surface and
                // onAction on action.
                if (contrastRatio(nativeTheme.getTextColor(), nativeTheme.getSurfaceColor()) < 4.5d || contrastRatio(nativeTheme.getMutedColor(), nativeTheme.getSurfaceColor()) < 4.5d || contrastRatio(nativeTheme.getOnActionColor(), nativeTheme.getActionColor()) < 4.5d) {
                    throw new IllegalArgumentException("Insufficient native theme text contrast");
                }
                return nativeTheme;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Ratio of the lighter to the darker relative luminance, each offset by 0.05.
        public static double contrastRatio(int first, int second) {
            // The list always has two entries; sorting puts the darker luminance first, so the
            // ratio is never below 1 whichever argument is lighter. White on black gives (1 +
            // 0.05) / (0 + 0.05) = 21, and two equal colors give 1.
            Collection luminances = CollectionsKt.listOf(new Double[]{Double.valueOf(relativeLuminance(first)), Double.valueOf(relativeLuminance(second))});
            List sorted;
            if (luminances.size() <= 1) {
                sorted = CollectionsKt.toList(luminances);
            } else {
                Comparable[] values = (Comparable[]) luminances.toArray(new Comparable[0]);
                if (values.length > 1) {
                    Arrays.sort(values);
                }
                sorted = ArraysKt.asList(values);
            }
            return (((Number) sorted.get(1)).doubleValue() + 0.05d) / (((Number) sorted.get(0)).doubleValue() + 0.05d);
        }

        // Relative luminance of an sRGB color, with each channel linearized first.
        public static double relativeLuminance(int color) {
            Iterable shifts = CollectionsKt.listOf(new Integer[]{16, 8, 0});
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(shifts, 10));
            Iterator it = shifts.iterator();
            while (it.hasNext()) {
                // Shifts of 16, 8 and 0 with & 255 pick red, green and blue, so the alpha byte
                // never affects the result.
                double channel = (color >>> ((Number) it.next()).intValue()) & 255;
                double d = channel / 255.0d;
                // Values up to 0.04045 scale linearly; a channel of 10 gives 0.0392 / 12.92, about
                // 0.0030, while 255 gives 1.0 through the power branch.
                arrayList.add(Double.valueOf(d <= 0.04045d ? d / 12.92d : Math.pow((0.055d + d) / 1.055d, 2.4d)));
            }
            return (((Number) arrayList.get(0)).doubleValue() * 0.2126d) + (((Number) arrayList.get(1)).doubleValue() * 0.7152d) + (((Number) arrayList.get(2)).doubleValue() * 0.0722d);
        }

        // Mixes foreground over background per channel, weighted by opacity out of 255.
        public static int blend(int foreground, int opacity, int background) {
            if (opacity < 0 || opacity >= 256) {
                throw new IllegalArgumentException("Invalid theme opacity");
            }
            // Starting from 0xFF000000 makes every result fully opaque whatever alpha the inputs
            // carry.
            int result = -16777216;
            for (Number number : (List<Number>) CollectionsKt.<Number>listOf(new Integer[]{16, 8, 0})) {
                int shift = number.intValue();
                // Adding 127 before dividing by 255 rounds to nearest; white over black at opacity
                // 128 gives (0 + 255 * 128 + 127) / 255 = 128, and opacity 0 or 255 returns the
                // background or foreground channel exactly.
                result |= (((((background >>> shift) & 255) * (255 - opacity)) + ((foreground >>> shift) & 255) * opacity) + 127) / 255 << shift;
            }
            return result;
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Replaces the alpha byte and keeps RGB, so opacity 51 on 0xFF0C1420 gives 0x330C1420; values
     * outside 0 to 255 throw before any shift.
     */
    public static final int withOpacity(int color, int opacity) {
        if (opacity < 0 || opacity >= 256) {
            throw new IllegalArgumentException("Invalid theme opacity");
        }
        return (color & 16777215) | (opacity << 24);
    }

    /**
     * getValue throws NoSuchElementException when the role is missing; fromJson fills every
     * palette key, but the constructor accepts any map.
     */
    public final int getBackgroundColor() {
        return ((Number) MapsKt.getValue(this.colors, "background")).intValue();
    }

    public final int getSurfaceColor() {
        return ((Number) MapsKt.getValue(this.colors, "surface")).intValue();
    }

    public final int getTextColor() {
        return ((Number) MapsKt.getValue(this.colors, "text")).intValue();
    }

    public final int getMutedColor() {
        return ((Number) MapsKt.getValue(this.colors, "muted")).intValue();
    }

    public final int getActionColor() {
        return ((Number) MapsKt.getValue(this.colors, "action")).intValue();
    }

    public final int getOnActionColor() {
        return ((Number) MapsKt.getValue(this.colors, "onAction")).intValue();
    }

    public final int getFocusColor() {
        return ((Number) MapsKt.getValue(this.colors, "focus")).intValue();
    }

    public final int getBrandColor() {
        return ((Number) MapsKt.getValue(this.colors, "brand")).intValue();
    }

    public final int getBorderColor() {
        return ((Number) MapsKt.getValue(this.colors, "border")).intValue();
    }

    /**
     * No checks run here, and the map is kept as passed, not copied, so later changes to it show
     * through this theme.
     */
    public NativeTheme(String id, String scheme, LinkedHashMap<String, Integer> colors) {
        this.id = id;
        this.scheme = scheme;
        this.colors = colors;
    }

    /**
     * Alpha is masked off and digits are uppercased, so a theme built by fromJson parses back to
     * an equal theme; failures are rethrown unchanged.
     */
    public final String toJson() {
        try {
            JSONObject root = new JSONObject().put("id", this.id).put("scheme", this.scheme);
            JSONObject palette = new JSONObject();
            for (Map.Entry<String, Integer> entry : this.colors.entrySet()) {
                palette.put(entry.getKey(), String.format("#%06X", entry.getValue() & 16777215));
            }
            return root.put("palette", palette).toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int hashCode() {
        return this.colors.hashCode() + (this.id.hashCode() * 31 + this.scheme.hashCode()) * 31;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof NativeTheme) && this.id.equals(((NativeTheme) obj).id) && this.scheme.equals(((NativeTheme) obj).scheme) && this.colors.equals(((NativeTheme) obj).colors));
    }

    @Override
    public final String toString() {
        return "NativeTheme(id=" + this.id + ", scheme=" + this.scheme + ", colors=" + this.colors + ")";
    }

    /**
     * The cast is erased at runtime, so the original exception, checked or not, is thrown as is;
     * the RuntimeException return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
