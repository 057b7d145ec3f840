package com.ralnevel.android.eventedge.languages;

/**
 * A language of the event_language_masters table.
 */
public class LanguageCode {
    public long id;
    public String name;
    public String title;
}
