/*
 * Connects over the RFCOMM serial-port profile to bonded Bluetooth devices, and lets callers poll
 * for incoming bytes. initBluetoothConnection stores a new manager on the owner activity, asks the
 * user to enable Bluetooth if it is off, and starts one ConnectionThread per bonded device. A
 * device that connects sets manager.connection and the connected flag. bluetoothConnectionReady
 * reports that flag, and getBluetoothData reads pending bytes into a reused KrmBuffer. Both reach
 * the manager stored by initBluetoothConnection.
 */
package com.quanonia.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

class BluetoothManager {
	private static final int REQUEST_ENABLE_BT = 1; // App Request code

	/**
	 * Written by the connect threads and read by the polling calls.
	 */
	public boolean connected = false;
	private MainActivity activity;
	private KrmBuffer buffer;
	BluetoothDevice device;
	ConnectionClass connection;

	/**
	 * Returns 1 whatever happens; any exception during setup is swallowed.
	 */
	public static int initBluetoothConnection() {
		AppContext.mOwnerActivity.bluetoothManager = new BluetoothManager(AppContext.mOwnerActivity);
		BluetoothManager manager = AppContext.mOwnerActivity.bluetoothManager;
		try {
			manager.connected = false;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			manager.connection = null;
			manager.buffer = new KrmBuffer(256);

			// Looper.prepare throws if this thread already has a looper, so it runs only without one.
			if (Looper.myLooper() == null)
				Looper.prepare();
			if (adapter != null) {
				if (!adapter.isEnabled()) {
					// Bluetooth is not enabled: ask the user to turn it on
					Intent turnON = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// startActivityForResult returns at once, so the code below runs without
					// waiting for the user's answer.
					manager.activity.startActivityForResult(turnON, REQUEST_ENABLE_BT);
				}
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				if (pairedDevices.size() > 0) {
					// manager.device is overwritten on each pass, and ConnectionThread copies it
					// in its constructor. When several devices connect, whichever finishes last
					// owns manager.connection.
					for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
						manager.device = iterator.next();
						new Thread(new ConnectionThread(manager)).start();
					}
				}
			}
		}
		catch (Exception ignored) {

		}
		return 1;
	}

	public static KrmBuffer getBluetoothData(int expected) {
		return AppContext.mOwnerActivity.bluetoothManager.readAvailableData(expected);
	}
	public static int bluetoothConnectionReady() {
		return AppContext.mOwnerActivity.bluetoothManager.connected ? 1 : 0;
	}

	private BluetoothManager(MainActivity activity) {
		this.activity = activity;
	}

	private KrmBuffer readAvailableData(int expected) {
		if (connected) {

			// A buffer that is too small is replaced by KrmBuffer(expected * 2); for example,
			// expected 300 gives KrmBuffer(600).
			if (null == buffer || buffer.bytes < expected)
				buffer = new KrmBuffer(expected * 2);

			ConnectedThread ct = connection.connectedThread;

			// used is reset so a poll that reads nothing reports 0. The same KrmBuffer object
			// comes back on every call, so its contents last only until the next poll.
			buffer.used = 0;
			if (ct.inputStream != null) {
				try {
					int bytes = ct.inputStream.available();

					if (bytes > 0) {
						// More than 64 pending bytes are skipped as a stale backlog and nothing is
						// returned. Otherwise at most expected bytes are read. Example: 100
						// available gives used 0; 40 available with expected 16 reads up to 16.
						if (bytes > 64) {
							ct.inputStream.skip(bytes);
						} else {
							if (bytes > expected)
								bytes = expected;
							bytes = ct.inputStream.read(buffer.buffer, 0, bytes);
							buffer.used = Math.max(bytes, 0);
						}
					}
				} catch (IOException e) {
					buffer.used = 0;
				}
			}
		}
		// When not connected, the buffer comes back untouched.
		return buffer;
	}

	class ConnectionClass extends Thread {
		private final BluetoothSocket socket;
		ConnectedThread connectedThread;
		ConnectionClass(BluetoothDevice device) {
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(uuid);
			} catch (IOException ignored) {
			}
			socket = tmp;
		}

		@Override
		public void run() {
			// Discovery is cancelled before connecting, since an ongoing discovery slows Bluetooth
			// connections.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			// No socket could be created for this device: nothing to connect.
			if (socket == null)
				return;
			try {
				// connect blocks this thread until the link is up or fails.
				socket.connect();
			}
			catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				try {
					socket.close();
				} catch (IOException closeException) { }
				return;
			}
			// Open the socket streams; the flag goes up only once this connection and its streams
			// are in place for readAvailableData.
			connectedThread = new ConnectedThread(socket);
			connection = this;
			connected = connectedThread.outputStream != null;
		}
	}

	class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		final InputStream inputStream;
		private final OutputStream outputStream;
		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
	            tmpOut = socket.getOutputStream();
			} catch (IOException e) {
	            // Sets the owning manager's flag; the caller then sets the flag from whether
	            // outputStream is non-null.
	            connected = false;
	        }
	        inputStream = tmpIn;
	        outputStream = tmpOut;
		}
	}
}
