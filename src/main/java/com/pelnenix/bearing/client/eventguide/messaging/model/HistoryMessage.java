package com.pelnenix.bearing.client.eventguide.messaging.model;

public class HistoryMessage {
}
