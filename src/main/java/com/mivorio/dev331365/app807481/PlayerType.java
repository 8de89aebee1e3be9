/*
 * Lists a single way of playing, STREAM, so no other value can be chosen.
 */
package com.mivorio.dev331365.app807481;

/**
 * How a remote track is played.
 */
public enum PlayerType {
    STREAM
}
