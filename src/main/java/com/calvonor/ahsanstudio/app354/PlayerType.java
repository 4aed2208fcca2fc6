package com.calvonor.ahsanstudio.app354;

/**
 * How AudioService plays. The ordinal is the PLAYER_TYPE extra of the service intents.
 */
public enum PlayerType {
    STREAM
}
