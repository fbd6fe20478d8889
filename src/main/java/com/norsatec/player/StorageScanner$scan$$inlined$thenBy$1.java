package com.norsatec.player;

import java.util.Comparator;

/** @noinspection rawtypes*/
public final class StorageScanner$scan$$inlined$thenBy$1<T> implements Comparator<T> {
   public final StorageScanner$scan$$inlined$compareByDescending$1 comparator;

   @Override
   public final int compare(T a, T b) {
      int v = comparator.compare(a, b);
      if (v != 0) {
         return v;
      }
      String path = ((StorageScanner.Entry)a).path;
      String otherPath = ((StorageScanner.Entry)b).path;
      if (path == otherPath) {
         return 0;
      }
      // Null paths sort first.
      if (path == null) {
         return -1;
      }
      if (otherPath == null) {
         return 1;
      }
      return path.compareTo(otherPath);
   }

   public StorageScanner$scan$$inlined$thenBy$1(StorageScanner$scan$$inlined$compareByDescending$1 comparator) {
      this.comparator = comparator;
   }
}
