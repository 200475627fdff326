package com.pelnenix.bearing.game;

public class GameState {
}
