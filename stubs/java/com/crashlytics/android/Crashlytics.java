package com.crashlytics.android;

/** Stand-in for the Crashlytics kit of Fabric (a crash reporting service): does nothing. */
public class Crashlytics
{
}
