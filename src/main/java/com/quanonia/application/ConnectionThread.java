package com.quanonia.application;

import android.bluetooth.BluetoothDevice;

class ConnectionThread implements Runnable {
	final BluetoothManager manager;
	// Taken when the thread is made: the manager's device moves on to the next bonded one.
	final BluetoothDevice device;

	ConnectionThread(BluetoothManager manager) {
		this.manager = manager;
		this.device = manager.device;
	}

	@Override
	public void run() {
		// Calls ConnectionClass.run directly, so the connect happens on this thread, not on a
		// separate thread.
		// ConnectionClass.run sets manager.connection itself once this device is connected.
		manager.new ConnectionClass(device).run();
	}
}
