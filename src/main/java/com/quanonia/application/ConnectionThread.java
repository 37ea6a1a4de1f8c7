package com.quanonia.application;

class ConnectionThread implements Runnable {
	final BluetoothManager manager;

	ConnectionThread(BluetoothManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Calls ConnectionClass.run directly, so the connect happens on this thread, not on a
		// separate thread.
		manager.connection = manager.new ConnectionClass(manager.device);
		manager.connection.run();
	}
}
