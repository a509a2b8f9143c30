// Stand-in for the Android platform's internal Predicate, which ACRA 4.9.2 reads its process name
// with and which newer Android versions no longer hold.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
