package com.pelnenix.bearing.game.model.json;

public class PlayerActionJSON {
}
