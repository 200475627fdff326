package com.pelnenix.bearing.client.model;

public class SessionDeserializer {
}
