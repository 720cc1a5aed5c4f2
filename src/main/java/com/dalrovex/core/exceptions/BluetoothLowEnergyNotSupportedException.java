/*
 * Exception with a fixed message for devices that lack Bluetooth LE.
 */
package com.dalrovex.core.exceptions;

public class BluetoothLowEnergyNotSupportedException extends Exception {

	private static final long serialVersionUID = 6569780317438925206L;

	/**
	 * The message comes only from this override, since no text is passed to the superclass.
	 */
	@Override
	public String getMessage() {
		return "Bluetooth LE is not supported on this device";
	}
}
