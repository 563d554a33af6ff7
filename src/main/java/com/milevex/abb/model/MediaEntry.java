package com.milevex.abb.model;

/**
 * One row of the media list: a result, or one of the rows shown around the results.
 */
public interface MediaEntry {
}
