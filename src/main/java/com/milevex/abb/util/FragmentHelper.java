package com.milevex.abb.util;

/**
 * Each InfoItemsFragment constructor makes one and drops it; it holds nothing.
 */
public class FragmentHelper {
}
