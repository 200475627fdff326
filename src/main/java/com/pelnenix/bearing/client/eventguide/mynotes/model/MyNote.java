package com.pelnenix.bearing.client.eventguide.mynotes.model;

public class MyNote {
}
