/*
 * Declares six named event kinds as enum constants.
 */
package com.valmelin.weather.widget.radar.models;

public enum  Event {
    WEATHER_NEWS_STATUS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    RECREATE_APP,
    OPEN_NAV_MENU,
    CURRENT_ADDRESS_CHANGED,
    CHECK_AUTO_START_MANAGER
};
