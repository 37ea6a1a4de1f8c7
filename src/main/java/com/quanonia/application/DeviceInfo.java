/*
 * Plain data holder for device, processor, RAM, GPU and display details, with no behavior of its
 * own.
 */
package com.quanonia.application;

class DeviceInfo {
	int processorCores;
	int processorSpeed;
	int availableRAM;
	String processorName;
	String deviceModel;
	String androidVersion;
	String  InstallLocation;
	String  GPU_vendor;
	String  GPU_renderer;
	String  GPU_version;
	String  GPU_extensions;
	int displayWidth;
	int displayHeight;
}
