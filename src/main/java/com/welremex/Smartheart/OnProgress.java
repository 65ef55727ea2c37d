package com.welremex.Smartheart;

public interface OnProgress {
	/**
	 * Reports progress as the percentage received.
	 */
	void onProgress(int percentage);
}
