package com.pelnenix.bearing.game.model;

public class PlayerAction {
}
