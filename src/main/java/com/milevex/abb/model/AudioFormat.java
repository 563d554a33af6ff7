/*
 * The format a MediaSource names; MP3 is its only value.
 */
package com.milevex.abb.model;

public enum AudioFormat {
    MP3
}
