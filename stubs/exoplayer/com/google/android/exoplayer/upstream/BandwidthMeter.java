/*
 * Stand-in for ExoPlayer r1's bandwidth meter (see ExoPlayer.java): the type in
 * PlayerService.onRenderers. Nothing reads a meter, so it has no members.
 */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
}
