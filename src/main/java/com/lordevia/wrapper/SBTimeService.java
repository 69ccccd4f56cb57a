/*
 * A single public static string, mKey, shared without synchronization.
 */
package com.lordevia.wrapper;

public class SBTimeService {
    public static String mKey;
}
