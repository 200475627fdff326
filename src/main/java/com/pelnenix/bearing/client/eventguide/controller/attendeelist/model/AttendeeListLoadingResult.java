package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

public class AttendeeListLoadingResult {
}
