/*
 * Orders StorageScanner entries largest first, and breaks equal sizes by ascending path, with null
 * paths sorted first.
 */
package com.norsatec.player;

import java.util.Comparator;

/** @noinspection rawtypes*/
public final class StorageEntrySizeThenPathComparator<T> implements Comparator<T> {
   public final StorageEntrySizeDescendingComparator comparator;

   @Override
   public final int compare(T a, T b) {
      int bySize = comparator.compare(a, b);
      if (bySize != 0) {
         return bySize;
      }
      String path = ((StorageScanner.Entry)a).path;
      String otherPath = ((StorageScanner.Entry)b).path;
      // Identical references, including two null paths, are equal here; equal but distinct strings
      // reach compareTo, which also returns 0.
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

   public StorageEntrySizeThenPathComparator(StorageEntrySizeDescendingComparator comparator) {
      this.comparator = comparator;
   }
}
