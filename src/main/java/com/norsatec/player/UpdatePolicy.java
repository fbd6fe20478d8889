/*
 * Holds two stateless checks used for app updates: a numeric comparison of dotted three-part
 * versions and a strict shape test for an APK download URL, where malformed versions give null and
 * an unparseable URL gives false.
 */
package com.norsatec.player;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class UpdatePolicy {
   /**
    * Kotlin Regex.matches tests the whole string, so a version passes only with exactly three
    * dot-separated digit runs; "1.2" and "1.2.3-beta" both fail.
    */
   public static final Regex versionValidator = new Regex("\\d+\\.\\d+\\.\\d+");

   /** Compares the first three numeric parts; null when either version is malformed. */
   public static final Integer compareVersions(String currentVersion, String installedVersion) {
      if (versionValidator.matches(currentVersion) && versionValidator.matches(installedVersion)) {
         Iterable<String> currentParts = StringsKt.split(currentVersion, new char[]{'.'}, false, 0);
         List<Long> current = new ArrayList<>();
         for (String part : currentParts) {
            // Digits alone can still overflow a long, in which case toLongOrNull returns null and
            // the whole comparison is null.
            Long parsed = StringsKt.toLongOrNull(part);
            if (parsed == null) {
               return null;
            }
            current.add(parsed);
         }

         Iterable<String> installedParts = StringsKt.split(installedVersion, new char[]{'.'}, false, 0);
         List<Long> installed = new ArrayList<>();
         for (String part : installedParts) {
            Long parsed = StringsKt.toLongOrNull(part);
            if (parsed == null) {
               return null;
            }
            installed.add(parsed);
         }

         // Parts compare as numbers, not text: "1.10.0" against "1.9.0" first differs at index 1,
         // and 10 > 9 gives 1.
         for (int index = 0; index < 3; index++) {
            if (current.get(index).longValue() != installed.get(index).longValue()) {
               long currentPart = current.get(index).longValue();
               long installedPart = installed.get(index).longValue();
               return currentPart < installedPart ? -1 : (currentPart == installedPart ? 0 : 1);
            }
         }

         return 0;
      } else {
         return null;
      }
   }

   public static final boolean isTrustedApkUrl(String value) {
      try {
         URI uri = new URI(value);
         boolean trusted;
         // Scheme, host and port must match exactly, with port 443 or no port stated, and any user
         // info, query or fragment makes the check fail.
         if (Objects.equals(uri.getScheme(), "https")
            && Objects.equals(uri.getHost(), BuildConfig.UPDATE_HOST)
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null
            && uri.getQuery() == null
            && uri.getFragment() == null) {
            Pattern apkPath = Pattern.compile("/storage/v1/object/public/app-releases/android/stable/v\\d+\\.\\d+\\.\\d+/[a-f0-9]{64}/norsatec\\.apk");
            // The raw path is matched undecoded, so percent-encoded characters never satisfy the
            // pattern.
            String rawPath = uri.getRawPath();
            if (rawPath == null) {
               rawPath = "";
            }

            trusted = apkPath.matcher(rawPath).matches();
         } else {
            trusted = false;
         }

         return trusted;
      } catch (URISyntaxException e) {
         return false;
      }
   }
}
