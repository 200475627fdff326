package com.pelnenix.bearing.client.eventguide.detail.model;

public class Appointment {
}
