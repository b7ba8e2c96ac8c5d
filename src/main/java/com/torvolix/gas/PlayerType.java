/*
 * Has one value, so the carried ordinal is always 0.
 */
package com.torvolix.gas;

/**
 * Kind of player the audio screens use. The PLAYER_TYPE extra carries its ordinal.
 */
public enum PlayerType {
    STREAM
}
