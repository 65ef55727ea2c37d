/*
 * Runs an RFCOMM server that accepts one incoming connection and reports every state change and
 * received block to the handler. listen() first calls stop(), then opens the server socket and
 * starts one thread that accepts a client and then stays in read() until the link ends.
 * _serverSocket and _socket are shared with that thread under the instance lock. Each thread
 * compares them with its own local socket, so after a stop() or a newer listen() an older thread
 * drops its socket without reporting it. write(), in() and out() work only while a socket is
 * connected.
 */
package com.welremex.Smartheart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Waits for the Smartheart to connect over RFCOMM and reports to the handler with
 * OnBluetoothMessageListener's message codes.
 */
public class BluetoothService {

	// the serial port profile
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Every report goes through this handler, so listeners get messages on the handler's thread
	 * and not on the accept or read thread.
	 */
	private final Handler _handler;
	private final BluetoothAdapter _adapter;
	private BluetoothServerSocket _serverSocket;
	private BluetoothSocket _socket;

	public BluetoothService(Context ctx, Handler handler) {
		_handler = handler;
		// Null on a device without Bluetooth; listen(), getPairedDevices() and turnOff() check for
		// that before using it.
		_adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized void listen() {
		// Closing the earlier sockets first makes any older accept or read thread see changed
		// fields and quit; an open connection also yields a DISCONNECTED message here.
		stop();

		if (_adapter == null) {
			_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_BLUETOOTH_NO_ADAPTER).sendToTarget();
			return;
		}

		if (!_adapter.isEnabled()) {
			_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_BLUETOOTH_DISABLED).sendToTarget();
			return;
		}

		try {
			_serverSocket = _adapter.listenUsingRfcommWithServiceRecord("Smartheart", SERIAL_PORT_UUID);
		} catch (IOException ex) {
			// A failure to open the server socket is reported with the same code as a disabled
			// adapter.
			_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_BLUETOOTH_DISABLED).sendToTarget();
			return;
		}

		// The thread keeps this local reference so that after accept() it can tell whether this
		// server socket is still the current one.
		final BluetoothServerSocket serverSocket = _serverSocket;

		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket;

				try {
					socket = serverSocket.accept();
					// Closing the server socket right after accept() means each listen() takes
					// only one client. An accept() that fails, including one ended by stop()
					// closing the socket, ends the thread without a message.
					serverSocket.close();
				} catch (IOException ex) {
					return;
				}

				synchronized (BluetoothService.this) {
					// If stop() or another listen() replaced the field while accept() was blocked,
					// this connection is stale and is closed without any report.
					if (_serverSocket != serverSocket) {
						close(socket);
						return;
					}

					_serverSocket = null;
					_socket = socket;
				}

				_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_BLUETOOTH_CONNECTED).sendToTarget();
				read(socket);
			}
		}).start();
	}

	private void read(BluetoothSocket socket) {
		byte[] buffer = new byte[4096];

		try {
			InputStream in = socket.getInputStream();
			int count;

			// The buffer is reused by the next read, so each chunk is copied into an array of
			// exactly count bytes; a 10-byte read sends a 10-byte array with arg1 set to 10.
			while ((count = in.read(buffer)) > 0) {
				byte[] block = new byte[count];
				System.arraycopy(buffer, 0, block, 0, count);
				_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_READ, count, -1, block).sendToTarget();
			}
		} catch (IOException ex) {
			// the link dropped
		}

		// Only the thread whose socket is still current closes it and reports. If stop() already
		// cleared the field, stop() has sent DISCONNECTED itself, so there is no second message.
		synchronized (this) {
			if (_socket != socket)
				return;

			_socket = null;
		}

		close(socket);
		_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_BLUETOOTH_DISCONNECTED).sendToTarget();
	}

	public synchronized void stop() {
		if (_serverSocket != null) {
			try {
				_serverSocket.close();
			} catch (IOException ex) {
			}

			_serverSocket = null;
		}

		if (_socket != null) {
			close(_socket);
			_socket = null;
			_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_BLUETOOTH_DISCONNECTED).sendToTarget();
		}
	}

	public void write(byte[] data) {
		try {
			out().write(data);
			// The WRITE echo goes out only after the bytes were written; when not connected, out()
			// throws and the exception is only printed.
			_handler.obtainMessage(OnBluetoothMessageListener.MESSAGE_WRITE, -1, -1, data).sendToTarget();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public BluetoothDevice[] getPairedDevices() {
		if (_adapter == null)
			return new BluetoothDevice[0];

		return _adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
	}

	public synchronized BluetoothDevice getDevice() {
		return _socket == null ? null : _socket.getRemoteDevice();
	}

	public synchronized InputStream in() throws IOException {
		if (_socket == null)
			throw new IOException("Not connected");

		return _socket.getInputStream();
	}

	public synchronized OutputStream out() throws IOException {
		if (_socket == null)
			throw new IOException("Not connected");

		return _socket.getOutputStream();
	}

	public void turnOff() {
		if (_adapter != null)
			_adapter.disable();
	}

	private static void close(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}
}
