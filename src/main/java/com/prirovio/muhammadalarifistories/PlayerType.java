package com.prirovio.muhammadalarifistories;

/**
 * How the audio is played. This app only streams through its own player.
 */
public enum PlayerType {
  STREAM
}
