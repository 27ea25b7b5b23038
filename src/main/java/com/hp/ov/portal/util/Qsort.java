/*
 * Sorts object arrays in place with a recursive quicksort whose ordering comes from a
 * caller-supplied Comparer, optionally reordering a second array in step so paired data stays
 * aligned. The collation helpers compare strings through a Collator, or precomputed CollationKeys,
 * and place null or empty values after all others, so they fit as Comparer bodies. The sort is not
 * stable: equal elements may change relative order.
 */
package com.hp.ov.portal.util;

import java.text.CollationKey;
import java.text.Collator;

// classical sort utility

public class Qsort {

    // local helper: test null or empty string
    private static boolean emptyString (String s) {
        return (s == null || s.length() == 0);
    }

    // collation string comparer (empty strings sort last)
    public static int collation (String a, String b, Collator coll) {
        boolean emptyA = emptyString(a);
        boolean emptyB = emptyString(b);
        if (emptyA && emptyB)
            return 0;
        if (emptyA)
            return 1;
        if (emptyB)
            return -1;
        return coll.compare (a, b);
    }
    /**
     * Same ordering rule for precomputed keys: nulls go last and two nulls compare equal, e.g.
     * (null, k) returns 1.
     */
    public static int collation (CollationKey a, CollationKey b) {
        if (a == null && b == null)
           return 0;
        if (a == null)
           return 1;
        if (b == null)
           return -1;
        return a.compareTo (b);
    }

    // abstract base comparer interface
    public interface Comparer {
        public abstract int compare (Object o1, Object o2);
    }

    // easy sort (full array, increasing order)
    public static void sort(Object a[], Comparer comp) {
        // An empty array gives hi = -1, which does no harm because the full version returns early
        // for arrays shorter than two.
        sort (a, null, 0, a.length-1, true, comp);
    }

    // easy sort (full array, specifying direction)
    public static void sort(Object a[], boolean ascending, Comparer comp) {
        sort (a, null, 0, a.length-1, ascending, comp);
    }

    // sort a range
    public static void sort(Object a[], int lo, int hi, boolean ascending, Comparer comp) {
        sort (a, null, lo, hi, ascending, comp);
    }

    // full version; b, if given, is permuted alongside a
    public static void sort(Object a[], Object b[], int lo, int hi, boolean ascending, Comparer comp) {
        // Checks the whole array's length, not the range; a range where lo equals hi still passes
        // and finishes after one loop pass. When given, b needs at least hi+1 entries, since it is
        // indexed at the same positions as a.
        if (a == null || a.length < 2) return;

        int i = lo;
        int j = hi;

        // Middle element as pivot, e.g. lo 0 and hi 4 pick index 2; the pivot is held by
        // reference, so swaps that move it do not change the value compared against.
        Object pivot = a[(lo+hi)/2];
        do {
            // For descending order the signs are flipped, so elements the comparer ranks above the
            // pivot end up on the left.
            if (ascending) {
                while (i<hi && comp.compare(pivot,a[i])>0) i++;
                while (j>lo && comp.compare(pivot,a[j])<0) j--;
            } else {
                while (i<hi && comp.compare(pivot,a[i])<0) i++;
                while (j>lo && comp.compare(pivot,a[j])>0) j--;
            }

            if (i < j) {
                Object temp = a[i];
                a[i] = a[j];
                a[j] = temp;
                if (b != null) {
                    temp = b[i];
                    b[i] = b[j];
                    b[j] = temp;
                }
            }

            // Swapping only when i < j but stepping whenever i <= j makes the scans cross even
            // when both stop on the same element, so each pass either moves both indexes or ends
            // the loop.
            if (i<=j) {
                i++;
                j--;
            }
        } while (i<=j);

        // Recurses into lo..j and i..hi, the two sides left by the pivot; a side of one element
        // fails these bounds checks and is skipped.
        if (lo<j) sort(a,b,lo,j,ascending,comp);
        if (i<hi) sort(a,b,i,hi,ascending,comp);
    }
}
