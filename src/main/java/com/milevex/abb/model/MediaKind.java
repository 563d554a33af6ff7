/*
 * PlayerLauncher plays FILE from its source path and other kinds from the server.
 */
package com.milevex.abb.model;

public enum MediaKind {
    AUDIO_STREAM,
    VIDEO_STREAM,
    FILE
}
