package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher's JobParameters; a type only here. */
public interface JobParameters {
}
