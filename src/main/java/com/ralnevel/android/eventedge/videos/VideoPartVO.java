/*
 * Holds one part of a video: its display name, playback URL and screen image value, filled through
 * setters and read by the sharing code and the parts dialog.
 */
package com.ralnevel.android.eventedge.videos;

public class VideoPartVO {
	
	private String partName;
	private String videoURL;
	private String screen;
	
	public String getPartName() {
		return partName;
	}
	public void setPartName(String partName) {
		this.partName = partName;
	}
	public String getVideoURL() {
		return videoURL;
	}
	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}
	public String getScreen() {
		return screen;
	}
	public void setScreen(String screen) {
		this.screen = screen;
	}
	
}
