/*
 * Holds one public static flag, false by default, shared by all code that reads it.
 */
package com.brinodex.chat.util;

public class FragmentUtils {
    public static boolean sDisableFragmentAnimations = false;
}
