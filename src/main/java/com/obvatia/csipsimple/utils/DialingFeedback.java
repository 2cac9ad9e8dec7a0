package com.obvatia.csipsimple.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.HapticFeedbackConstants;

/**
 * Keypad feedback: a DTMF tone per key and a short haptic tap. The tone generator lives between
 * resume() and pause().
 */
public class DialingFeedback {
	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_RELATIVE_VOLUME = 80;

	private final Activity context;
	private final boolean inCall;
	private ToneGenerator toneGenerator;

	/**
	 * inCall plays the tones on the voice call stream, otherwise on the DTMF stream.
	 */
	public DialingFeedback(Activity context, boolean inCall) {
		this.context = context;
		this.inCall = inCall;
	}

	public void resume() {
		if (toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL
						: AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
			} catch (RuntimeException e) {
				// No audio output available; keys stay silent.
				toneGenerator = null;
			}
		}
	}

	public void pause() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/**
	 * Plays the tone, a ToneGenerator.TONE_* constant.
	 */
	public void giveFeedback(int tone) {
		if (toneGenerator != null) {
			toneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	public void hapticFeedback() {
		context.getWindow().getDecorView()
				.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}
}
