package com.sinch.android.rtc;

/** Stand-in for Sinch's PushPair (a type only here: this stand-in never asks the app to send pushes). */
public interface PushPair {
}
