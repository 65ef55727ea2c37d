package com.welremex.Smartheart;

public interface OnProgress {
	/**
	 * Reports progress as a count of received bytes.
	 */
	void onProgress(int recvBytesCount);
}
