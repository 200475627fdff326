package com.pelnenix.bearing.client.eventguide.model.list;

public class HourlyScheduleItemModel {
}
