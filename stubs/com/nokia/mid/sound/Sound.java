package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves. The tone player is a device,
 * so this plays nothing: a play ends at once and its listener is told so.
 */
public class Sound {

	private SoundListener listener;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loops) {
		if (listener != null)
			listener.soundStateChanged(this, 1);
	}

	public void stop() {
	}
}
