package com.sinch.android.rtc;

/** Stand-in for Sinch's ClientRegistration (a type only here: this stand-in never asks for credentials). */
public interface ClientRegistration {
}
