/*
 * Orders StorageScanner entries by byte size, largest first, by comparing b against a.
 */
package com.norsatec.player;

import java.util.Comparator;

public final class StorageEntrySizeDescendingComparator<T> implements Comparator<T> {
   @Override
   public final int compare(T a, T b) {
      return Long.compare(((StorageScanner.Entry)b).bytes, ((StorageScanner.Entry)a).bytes);
   }
}
