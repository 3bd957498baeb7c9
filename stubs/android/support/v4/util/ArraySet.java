// Stand-in for the support library's android.support.v4.util.ArraySet (not served by the
// registries here); the platform's android.util.ArraySet is final, so the set's work is done by
// HashSet.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
