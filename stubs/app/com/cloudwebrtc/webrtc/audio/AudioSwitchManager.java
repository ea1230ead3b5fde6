// Stand-in for flutter_webrtc's AudioSwitchManager (another plug-in, not served): keeps the flag that
// says whether flutter_webrtc manages the audio session.
package com.cloudwebrtc.webrtc.audio;

public final class AudioSwitchManager {
  private static volatile boolean audioSessionManagementEnabled = true;

  public static void setAudioSessionManagementEnabled(boolean enabled) {
    audioSessionManagementEnabled = enabled;
  }

  public static boolean isAudioSessionManagementEnabled() { return audioSessionManagementEnabled; }
}
