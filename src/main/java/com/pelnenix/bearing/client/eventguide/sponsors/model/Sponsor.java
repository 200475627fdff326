package com.pelnenix.bearing.client.eventguide.sponsors.model;

public class Sponsor {
}
