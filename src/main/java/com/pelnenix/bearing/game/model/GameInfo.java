package com.pelnenix.bearing.game.model;

public class GameInfo {
}
