/*
 * Captures microphone audio as fixed-size blocks of 16-bit samples on a thread that start()
 * launches and stop() ends. The volatile _record is the only state shared with that thread. The
 * thread keeps reading only while _record still points at the AudioRecord it was started with, so
 * stop() or a later start() makes it exit.
 */
package com.welremex.Smartheart;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records 16-bit mono PCM from the microphone on its own thread and hands each block to the listener.
 * Blocks are of the acoustic packet size: 1024 samples at 44100 Hz, else 512.
 */
public class WavRecorder {

	private final int _sampleRate;
	private final IWavRecorderListener _listener;
	private volatile AudioRecord _record;

	/**
	 * @param filePath unused: no caller keeps the recording in a file
	 */
	public WavRecorder(int sampleRate, String filePath, IWavRecorderListener listener) {
		_sampleRate = sampleRate;
		_listener = listener;
	}

	/**
	 * @param append unused: no caller keeps the recording in a file
	 */
	public void start(boolean append) throws IllegalStateException, IOException {
		final int blockSize = _sampleRate == 44100 ? 1024 : 512;
		// blockSize * 2 is one block in bytes (two per 16-bit sample), so the buffer always holds
		// at least one whole block.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), blockSize * 2);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		if (record.getState() != AudioRecord.STATE_INITIALIZED)
			throw new IOException("The microphone can't be opened");

		record.startRecording();
		_record = record;

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (_record == record) {
					short[] block = new short[blockSize];
					int read = 0;

					// A block can take several partial reads to fill. A negative count is an error
					// code and ends the thread.
					while (read < blockSize && _record == record) {
						int count = record.read(block, read, blockSize - read);

						if (count < 0)
							return;

						read += count;
					}

					// A block cut short by stop() is dropped, so the listener only ever receives
					// full blocks.
					if (read == blockSize)
						_listener.onRead(block);
				}
			}
		}).start();
	}

	public void stop() {
		AudioRecord record = _record;
		// Clearing the field before stopping the recorder is what makes the reading thread leave
		// its loops.
		_record = null;

		if (record != null) {
			record.stop();
			record.release();
		}
	}
}
