/*
 * Kinds of player; STREAM is the only constant.
 */
package com.sellemex.musik90;

public enum PlayerType {
    STREAM
}
