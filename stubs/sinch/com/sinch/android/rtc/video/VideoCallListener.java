package com.sinch.android.rtc.video;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

/** Stand-in for Sinch's VideoCallListener. */
public interface VideoCallListener extends CallListener {

    void onVideoTrackAdded(Call call);
}
