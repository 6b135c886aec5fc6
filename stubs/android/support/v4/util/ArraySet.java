// Stand-in for android.support.v4.util.ArraySet: a plain working Set.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
