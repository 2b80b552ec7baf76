/*
 * Declares a remote interface for controlling a device-management service and carries each call
 * across Android Binder IPC. A client calls Stub.asInterface on a binder and gets either the Stub
 * itself, when the service runs in the same process, or a Proxy. The Proxy writes the interface
 * token and then the arguments in a fixed order into a Parcel and sends them under a numbered
 * transaction code. On the service side, Stub.onTransact checks the token, reads the arguments in
 * that same order, calls the abstract method, and writes an exception header followed by the
 * result. Both sides must agree on DESCRIPTOR, the transaction numbers, the argument order and the
 * shared encodings for nullable devices, booleans, arrays and lists.
 */
package com.meltevia.shared;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface to the Meltevia service.
 */
public interface IMeltevia extends IInterface {
	/**
	 * This is the service-side base class. A service subclasses it and implements the IMeltevia
	 * methods, and onTransact unpacks each incoming call, runs the method and packs the result.
	 * Clients get an IMeltevia through asInterface. Proxy is private, so they never construct one
	 * directly.
	 */
	public static abstract class Stub extends Binder implements IMeltevia {
		
		/**
		 * Every Proxy call writes this token, and every onTransact case except
		 * INTERFACE_TRANSACTION checks it. attachInterface and queryLocalInterface also key on it.
		 * If it is changed on one side only, enforceInterface rejects every call from the other
		 * side, so client and service must be built with the same string.
		 */
		private static final String DESCRIPTOR = "com.meltevia.shared.IMeltevia";
		
		/**
		 * Transaction codes start at IBinder.FIRST_CALL_TRANSACTION, which is 1, so this call is
		 * code 1. The offsets run up to 49, which makes signalStrengthRefreshDevice code 50. These
		 * numbers alone route a call, because Proxy sends them and onTransact switches on them.
		 * Inserting or reordering a constant shifts every later code, and a peer built from the
		 * old list would then run the wrong method.
		 */
		static final int TRANSACTION_handleBluetoothStateChanged = IBinder.FIRST_CALL_TRANSACTION;
		
		/**
		 * Code 1 + 1 = 2. New calls keep existing codes stable only when they are appended after
		 * the highest offset.
		 */
		static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
		
		static final int TRANSACTION_isBusy = IBinder.FIRST_CALL_TRANSACTION + 2;
		
		static final int TRANSACTION_enable = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		static final int TRANSACTION_disable = IBinder.FIRST_CALL_TRANSACTION + 4;
		
		/**
		 * Code 1 + 5 = 6. The argument for this call travels as a binder, not as parcelable data.
		 */
		static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 5;
		
		static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 6;
		
		static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 7;
		
		static final int TRANSACTION_isDiscovering = IBinder.FIRST_CALL_TRANSACTION + 8;
		
		static final int TRANSACTION_startDiscovery = IBinder.FIRST_CALL_TRANSACTION + 9;
		
		static final int TRANSACTION_cancelDiscovery = IBinder.FIRST_CALL_TRANSACTION + 10;
		
		/**
		 * Code 1 + 11 = 12. The reply for this call carries a typed list of devices instead of an
		 * int.
		 */
		static final int TRANSACTION_getBondedDevices = IBinder.FIRST_CALL_TRANSACTION + 11;
		
		static final int TRANSACTION_removeBond = IBinder.FIRST_CALL_TRANSACTION + 12;
		
		/**
		 * Code 1 + 13 = 14. Unlike the other device calls, this one takes a String address and
		 * answers with a nullable device.
		 */
		static final int TRANSACTION_getRemoteDevice = IBinder.FIRST_CALL_TRANSACTION + 13;
		
		static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 14;
		
		static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 15;
		
		/**
		 * Code 1 + 16 = 17. Its request carries a device and then three ints, with the boolean
		 * sent as 0 or 1.
		 */
		static final int TRANSACTION_sspReplyDevice = IBinder.FIRST_CALL_TRANSACTION + 16;
		
		/**
		 * Code 1 + 17 = 18. Its request carries a device followed by a length-prefixed byte array.
		 */
		static final int TRANSACTION_setDevicePin = IBinder.FIRST_CALL_TRANSACTION + 17;
		
		static final int TRANSACTION_setDiscoverable = IBinder.FIRST_CALL_TRANSACTION + 18;
		
		static final int TRANSACTION_setAutoConnect = IBinder.FIRST_CALL_TRANSACTION + 19;
		
		static final int TRANSACTION_setMaximumDevices = IBinder.FIRST_CALL_TRANSACTION + 20;
		
		static final int TRANSACTION_getConnectedDevices = IBinder.FIRST_CALL_TRANSACTION + 21;
		
		static final int TRANSACTION_getDevicesMatchingConnectionStates = IBinder.FIRST_CALL_TRANSACTION + 22;
		
		static final int TRANSACTION_connectHfp = IBinder.FIRST_CALL_TRANSACTION + 23;
		
		static final int TRANSACTION_disconnectHfp = IBinder.FIRST_CALL_TRANSACTION + 24;
		
		static final int TRANSACTION_getHfpConnectedDevice = IBinder.FIRST_CALL_TRANSACTION + 25;
		
		static final int TRANSACTION_getHfpSupportedDevices = IBinder.FIRST_CALL_TRANSACTION + 26;
		
		static final int TRANSACTION_isTapPlaying = IBinder.FIRST_CALL_TRANSACTION + 27;
		
		static final int TRANSACTION_getDevicesToCalibrate = IBinder.FIRST_CALL_TRANSACTION + 28;
		
		/**
		 * Code 1 + 29 = 30. This is the only call whose argument is a whole list of devices.
		 */
		static final int TRANSACTION_startCalibration = IBinder.FIRST_CALL_TRANSACTION + 29;
		
		static final int TRANSACTION_cancelCalibration = IBinder.FIRST_CALL_TRANSACTION + 30;
		
		static final int TRANSACTION_resetCalibration = IBinder.FIRST_CALL_TRANSACTION + 31;
		
		static final int TRANSACTION_getMutedDevices = IBinder.FIRST_CALL_TRANSACTION + 32;
		
		static final int TRANSACTION_getDeviceName = IBinder.FIRST_CALL_TRANSACTION + 33;
		
		static final int TRANSACTION_getDeviceAlias = IBinder.FIRST_CALL_TRANSACTION + 34;
		
		static final int TRANSACTION_setDeviceAlias = IBinder.FIRST_CALL_TRANSACTION + 35;
		
		static final int TRANSACTION_getDeviceBondState = IBinder.FIRST_CALL_TRANSACTION + 36;
		
		static final int TRANSACTION_getDeviceA2dpSupport = IBinder.FIRST_CALL_TRANSACTION + 37;
		
		static final int TRANSACTION_getDeviceHfpSupport = IBinder.FIRST_CALL_TRANSACTION + 38;
		
		static final int TRANSACTION_getDeviceConnectionState = IBinder.FIRST_CALL_TRANSACTION + 39;
		
		static final int TRANSACTION_getDeviceCategory = IBinder.FIRST_CALL_TRANSACTION + 40;
		
		static final int TRANSACTION_setDeviceCategory = IBinder.FIRST_CALL_TRANSACTION + 41;
		
		static final int TRANSACTION_getDeviceChannels = IBinder.FIRST_CALL_TRANSACTION + 42;
		
		static final int TRANSACTION_setDeviceChannels = IBinder.FIRST_CALL_TRANSACTION + 43;
		
		static final int TRANSACTION_getDeviceVolume = IBinder.FIRST_CALL_TRANSACTION + 44;
		
		static final int TRANSACTION_setDeviceVolume = IBinder.FIRST_CALL_TRANSACTION + 45;
		
		static final int TRANSACTION_getDeviceMuteState = IBinder.FIRST_CALL_TRANSACTION + 46;
		
		static final int TRANSACTION_muteDevice = IBinder.FIRST_CALL_TRANSACTION + 47;
		
		static final int TRANSACTION_unmuteDevice = IBinder.FIRST_CALL_TRANSACTION + 48;
		
		/**
		 * Highest code in the contract: 1 + 49 = 50. A new call appended after it would take
		 * offset 50, which is code 51.
		 */
		static final int TRANSACTION_signalStrengthRefreshDevice = IBinder.FIRST_CALL_TRANSACTION + 49;
		
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface on the same
			// binder returns it. Without this call, asInterface would wrap even an in-process
			// service in a Proxy and parcel every call.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an IMeltevia interface, generating a
		 * proxy if needed.
		 */
		public static IMeltevia asInterface(IBinder obj) {
			// A null binder yields a null interface, so callers must check the result before using
			// it.
			if (obj == null) {
				return null;
			}
			// Returns non-null only when the binder is a local object attached under the same
			// DESCRIPTOR, which means client and service share a process.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In that case the caller gets the Stub itself. Calls then run as plain Java calls
			// with no parceling, so arguments reach the implementation as the caller's own
			// objects.
			if (iin != null && iin instanceof IMeltevia) {
				return (IMeltevia) iin;
			}
			// Any other binder, normally one pointing into another process, is wrapped so that
			// Proxy marshals each call. A new wrapper is created on every asInterface call.
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			// The Stub is its own binder, so handing asBinder() to another process hands over this
			// service object.
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case has the same shape. It checks the interface token and reads arguments in
			// the order the matching Proxy method wrote them. It then calls the abstract method,
			// writes writeNoException, and writes the result. Returning true tells Binder the code
			// was handled. Nothing here catches exceptions, so if the implementation throws,
			// writeNoException and the result are never written.
			switch (code) {
				// This system query for the interface name is answered without a token check. The
				// remote side reads the string as the binder's interface descriptor.
				case INTERFACE_TRANSACTION : {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_handleBluetoothStateChanged: {
					// Throws SecurityException when the caller's token differs from DESCRIPTOR, so
					// a parcel meant for another interface never reaches the argument reads.
					data.enforceInterface(DESCRIPTOR);
					int newState = data.readInt();
					// The new state is passed through unchecked; this layer does not interpret the
					// value.
					handleBluetoothStateChanged(newState);
					// Void calls write only the exception header, and the matching Proxy method
					// reads nothing after it.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_isEnabled: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = isEnabled();
					reply.writeNoException();
					// Booleans go on the wire as an int, 1 for true and 0 for false. Proxy treats
					// any nonzero value as true.
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_isBusy: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = isBusy();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_enable: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = enable();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_disable: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = disable();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_registerListener: {
					data.enforceInterface(DESCRIPTOR);
					
					// readStrongBinder returns the binder the client wrote with writeStrongBinder,
					// or null when the client passed a null listener.
					// IMelteviaListener.Stub.asInterface turns it into the listener type the
					// implementation receives.
					IMelteviaListener listener = IMelteviaListener.Stub.asInterface(data.readStrongBinder());
					registerListener(listener);
					reply.writeNoException();
					
					return true;
				}
				case TRANSACTION_unregisterListener: {
					data.enforceInterface(DESCRIPTOR);
					
					// Decodes the listener the same way registerListener does.
					IMelteviaListener listener = IMelteviaListener.Stub.asInterface(data.readStrongBinder());
					unregisterListener(listener);
					reply.writeNoException();
					
					return true;
				}
				case TRANSACTION_getState: {
					data.enforceInterface(DESCRIPTOR);
					
					int result = getState();
					reply.writeNoException();
					
					// The int crosses unchanged; this layer gives no meaning to its values.
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_isDiscovering: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = isDiscovering();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_startDiscovery: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = startDiscovery();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_cancelDiscovery : {
					data.enforceInterface(DESCRIPTOR);
					
					boolean result = cancelDiscovery();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getBondedDevices: {
					data.enforceInterface(DESCRIPTOR);
					
					// The list may be null. In that case writeTypedList writes a length of -1, and
					// createTypedArrayList on the client turns it back into null. An empty list
					// arrives as an empty list.
					List<MelteviaDevice> result = getBondedDevices();
					reply.writeNoException();
					
					reply.writeTypedList(result);
					
					return true;
				}
				case TRANSACTION_removeBond: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					// A nullable parcelable argument is preceded by an int marker. A 0 means null
					// and no device data follows. A nonzero value means a MelteviaDevice follows.
					// Every device-taking case uses this pattern, so the implementation receives a
					// null device whenever the caller passed one.
					if (data.readInt() != 0) {
						// createFromParcel reads the device fields from the current position in
						// the parcel, so arguments that follow the device can only be read after
						// it.
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = removeBond(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				
				case TRANSACTION_getRemoteDevice: {
					data.enforceInterface(DESCRIPTOR);
					
					// A null address written by Proxy with writeString(null) arrives here as null.
					String address = data.readString();
					MelteviaDevice result = getRemoteDevice(address);
					reply.writeNoException();
					
					// The result carries the same 1/0 presence marker as device arguments, so a
					// null return reaches the client as null instead of breaking the read.
					if (result != null) {
						reply.writeInt(1);
						// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which tells the
						// device it is being written as a return value. Argument writes in Proxy
						// pass 0.
						result.writeToParcel(reply, 1);
					}
					else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_connect: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = connect(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_disconnect: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = disconnect(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_sspReplyDevice: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// These three ints follow the device data in exactly the order Proxy wrote
					// them: varient, then accept as 0 or 1, then passKey.
					int varient = data.readInt();
					boolean accept = data.readInt() != 0;
					int passKey = data.readInt();
					
					boolean result = sspReplyDevice(device, varient, accept, passKey);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_setDevicePin: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// createByteArray reads a length and then the bytes. A null pin arrives as
					// null, and an empty pin arrives as a zero-length array.
					byte[] pin = data.createByteArray();
					
					boolean result = setDevicePin(device, pin);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_setDiscoverable: {
					data.enforceInterface(DESCRIPTOR);
					
					// Any nonzero int counts as true, which matches the 1 or 0 that Proxy writes.
					boolean enabled = data.readInt() != 0;
					
					boolean result = setDiscoverable(enabled);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_setAutoConnect: {
					data.enforceInterface(DESCRIPTOR);
					
					boolean autoConnect = data.readInt() != 0;
					
					boolean result = setAutoConnect(autoConnect);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_setMaximumDevices: {
					data.enforceInterface(DESCRIPTOR);
					
					// The maximum is passed through unchecked, so any rule for zero or negative
					// values belongs to the implementation.
					int max = data.readInt();
					
					boolean result = setMaximumDevices(max);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getConnectedDevices: {
					data.enforceInterface(DESCRIPTOR);
					
					List<MelteviaDevice> result = getConnectedDevices();
					reply.writeNoException();
					reply.writeTypedList(result);
					
					return true;
				}
				case TRANSACTION_getDevicesMatchingConnectionStates: {
					data.enforceInterface(DESCRIPTOR);
					
					// A null array from the client arrives as null and an empty array as length
					// zero; the implementation receives either one.
					int[] states = data.createIntArray();
					
					List<MelteviaDevice> result = getDevicesMatchingConnectionStates(states);
					reply.writeNoException();
					reply.writeTypedList(result);
					
					return true;
				}
				case TRANSACTION_connectHfp: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = connectHfp(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_disconnectHfp: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = disconnectHfp(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getHfpConnectedDevice: {
					data.enforceInterface(DESCRIPTOR);
					
					// This call reads no argument and replies with a presence marker followed by
					// the device, if there is one.
					MelteviaDevice result = getHfpConnectedDevice();
					reply.writeNoException();
					if (result != null) {
						reply.writeInt(1);
						result.writeToParcel(reply, 1);
					}
					else {
						reply.writeInt(0);
					}
					
					return true;
				}
				case TRANSACTION_getHfpSupportedDevices: {
					data.enforceInterface(DESCRIPTOR);
					
					List<MelteviaDevice> result = getHfpSupportedDevices();
					reply.writeNoException();
					
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_isTapPlaying: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// The device may be null here, as in every device-taking case.
					boolean result = isTapPlaying(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getDevicesToCalibrate: {
					data.enforceInterface(DESCRIPTOR);
					
					List<MelteviaDevice> result = getDevicesToCalibrate();
					reply.writeNoException();
					
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_startCalibration: {
					data.enforceInterface(DESCRIPTOR);
					
					// The list arrives with a count, and each element carries its own null marker,
					// so an element sent as null is rebuilt as null inside the list. A list sent
					// as null arrives as null.
					List<MelteviaDevice> devices = data.createTypedArrayList(MelteviaDevice.CREATOR);
					
					boolean result = startCalibration(devices);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_cancelCalibration: {
					data.enforceInterface(DESCRIPTOR);
					
					// This call has no argument, so only the token is read.
					boolean result = cancelCalibration();
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_resetCalibration: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// A null device is passed through to resetCalibration; whether null means some
					// wider reset is up to the implementation.
					boolean result = resetCalibration(device);
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getMutedDevices: {
					data.enforceInterface(DESCRIPTOR);
					
					List<MelteviaDevice> result = getMutedDevices();
					
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_getDeviceName: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					String result = getDeviceName(device);
					reply.writeNoException();
					// A null name is allowed; Proxy reads it back with readString as null.
					reply.writeString(result);
					
					return true;
				}
				case TRANSACTION_getDeviceAlias: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					String result = getDeviceAlias(device);
					
					reply.writeNoException();
					reply.writeString(result);
					
					return true;
				}
				case TRANSACTION_setDeviceAlias: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// The alias is read after the device data, matching the write order in Proxy.
					String alias = data.readString();
					
					boolean result = setDeviceAlias(device, alias);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getDeviceBondState: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// Like every int getter here, the value crosses unchanged and its meaning is
					// left to the implementation and the caller.
					int result = getDeviceBondState(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_getDeviceA2dpSupport: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int result = getDeviceA2dpSupport(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_getDeviceHfpSupport: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int result = getDeviceHfpSupport(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_getDeviceConnectionState: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int result = getDeviceConnectionState(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_getDeviceCategory: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int result = getDeviceCategory(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_setDeviceCategory: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// The category, channels and volume setters each send the device first and
					// then one int, and this code reads them in that order.
					int category = data.readInt();
					
					boolean result = setDeviceCategory(device, category);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getDeviceChannels: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int result = getDeviceChannels(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_setDeviceChannels: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int channels = data.readInt();
					
					boolean result = setDeviceChannels(device, channels);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getDeviceVolume: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// Volume is returned as a raw int, with no range applied by this layer.
					int result = getDeviceVolume(device);
					
					reply.writeNoException();
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_setDeviceVolume: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					int volume = data.readInt();
					
					boolean result = setDeviceVolume(device, volume);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_getDeviceMuteState: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// Mute state is an int rather than a boolean, so values beyond 0 and 1 pass
					// through intact.
					int result = getDeviceMuteState(device);
					
					reply.writeNoException();
					
					reply.writeInt(result);
					
					return true;
				}
				case TRANSACTION_muteDevice: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = muteDevice(device);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_unmuteDevice: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					boolean result = unmuteDevice(device);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
				case TRANSACTION_signalStrengthRefreshDevice: {
					data.enforceInterface(DESCRIPTOR);
					
					MelteviaDevice device = null;
					if (data.readInt() != 0) {
						device = MelteviaDevice.CREATOR.createFromParcel(data);
					}
					
					// The last case, code 50. A new call needs its own case here and a Proxy
					// method writing the same order.
					boolean result = signalStrengthRefreshDevice(device);
					
					reply.writeNoException();
					
					reply.writeInt((result ? 1 : 0));
					
					return true;
				}
			}
			// Codes not handled above, including any number outside 1 to 50, go to Binder's own
			// onTransact. It handles the platform's system codes and returns false for codes it
			// does not recognise.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IMeltevia {
			
			/**
			 * Binder of the remote service. It is set once at construction, and every call goes
			 * through it.
			 */
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this wrapper, so passing it on across IPC refers
				// to the service itself.
				return mRemote;
			}
			
			/**
			 * This method is not part of IMeltevia. It gives the same token the Proxy writes with
			 * every call.
			 */
			public String getInterfaceDescriptor() {
				// The remote side's answer to INTERFACE_TRANSACTION is this same string.
				return DESCRIPTOR;
			}
			
			@Override
			public void handleBluetoothStateChanged(int newState) throws RemoteException {
				// Parcels come from a shared pool and must be returned through recycle. The
				// finally block does this even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The token must be written first, because the service's enforceInterface
					// reads it before any argument.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(newState);
					
					// Blocks until the service replies. If the remote process has died, the call
					// throws a RemoteException such as DeadObjectException.
					mRemote.transact(Stub.TRANSACTION_handleBluetoothStateChanged, data, reply, 0);
					// Rethrows any exception the service reported in the reply header. It must run
					// before any result is read, because the result follows that header.
					reply.readException();
				} finally {
					// After recycle the pool may reuse these parcels, so nothing may be read from
					// them afterwards. That is why results are copied into locals inside the try.
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean isEnabled() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				// This false default is never returned on failure, because any exception from
				// transact or readException leaves the method before the return.
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_isEnabled, data, reply, 0);
					reply.readException();
					
					// Reads the 1 or 0 the Stub wrote; any nonzero value is taken as true.
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean isBusy() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_isBusy, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean enable() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_enable, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean disable() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_disable, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public void registerListener(IMelteviaListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder. Otherwise the listener's binder is
					// sent, which lets the service call back into this process.
					data.writeStrongBinder((listener != null ? listener.asBinder() : null));
					
					mRemote.transact(Stub.TRANSACTION_registerListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void unregisterListener(IMelteviaListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder((listener != null ? listener.asBinder() : null));
					
					mRemote.transact(Stub.TRANSACTION_unregisterListener, data, reply, 0);
					// Registration and unregistration both send only the listener's binder, never
					// other state.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
					reply.readException();
					// The int comes back exactly as the service's getState returned it.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean isDiscovering() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_isDiscovering, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean startDiscovery() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_startDiscovery, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean cancelDiscovery() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_cancelDiscovery, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public List<MelteviaDevice> getBondedDevices() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<MelteviaDevice> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getBondedDevices, data, reply, 0);
					reply.readException();
					
					// Rebuilds each device with MelteviaDevice.CREATOR. The result is null when
					// the service returned a null list.
					result = reply.createTypedArrayList(MelteviaDevice.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean removeBond(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 and then the device, or 0 alone for null; this is the marker the
					// Stub reads before deciding whether to create a device. Flag 0 marks this as
					// an argument write rather than a return value.
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_removeBond, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public MelteviaDevice getRemoteDevice(String address) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				MelteviaDevice result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(address);
					mRemote.transact(Stub.TRANSACTION_getRemoteDevice, data, reply, 0);
					reply.readException();
					
					// A 0 marker means the service returned null, so no device data follows and
					// none is read.
					if (reply.readInt() != 0) {
						result = MelteviaDevice.CREATOR.createFromParcel(reply);
					}
					else {
						result = null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean connect(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_connect, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean disconnect(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_disconnect, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean sspReplyDevice(MelteviaDevice device, int varient, boolean accept, int passKey) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// Written after the device in the order the Stub reads them. Swapping any two
					// of these writes would feed one value into another parameter on the service.
					data.writeInt(varient);
					data.writeInt(accept ? 1 : 0);
					data.writeInt(passKey);
					
					mRemote.transact(Stub.TRANSACTION_sspReplyDevice, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setDevicePin(MelteviaDevice device, byte[] pin) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					// A null pin is written with length -1 and reaches the service as null.
					data.writeByteArray(pin);
					
					mRemote.transact(Stub.TRANSACTION_setDevicePin, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setDiscoverable(boolean enabled) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					// The boolean is encoded as 1 or 0 because the Stub reads an int.
					data.writeInt(enabled ? 1 : 0);
					
					mRemote.transact(Stub.TRANSACTION_setDiscoverable, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setAutoConnect(boolean autoConnect) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					data.writeInt(autoConnect ? 1 : 0);
					
					mRemote.transact(Stub.TRANSACTION_setAutoConnect, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setMaximumDevices(int maximum) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					// Sent as given, with no range check on the client.
					data.writeInt(maximum);
					
					mRemote.transact(Stub.TRANSACTION_setMaximumDevices, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public List<MelteviaDevice> getConnectedDevices() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<MelteviaDevice> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getConnectedDevices, data, reply, 0);
					reply.readException();
					
					result = reply.createTypedArrayList(MelteviaDevice.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public List<MelteviaDevice> getDevicesMatchingConnectionStates(int[] state) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<MelteviaDevice> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					// A null array is written with length -1 and arrives at the service as null.
					data.writeIntArray(state);
					mRemote.transact(Stub.TRANSACTION_getDevicesMatchingConnectionStates, data, reply, 0);
					reply.readException();
					
					result = reply.createTypedArrayList(MelteviaDevice.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean connectHfp(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_connectHfp, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean disconnectHfp(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_disconnectHfp, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public MelteviaDevice getHfpConnectedDevice() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				MelteviaDevice result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getHfpConnectedDevice, data, reply, 0);
					reply.readException();
					
					// Decodes the same nullable-device reply as getRemoteDevice.
					if (reply.readInt() != 0) {
						result = MelteviaDevice.CREATOR.createFromParcel(reply);
					}
					else {
						result = null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public List<MelteviaDevice> getHfpSupportedDevices() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<MelteviaDevice> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getHfpSupportedDevices, data, reply, 0);
					reply.readException();
					
					result = reply.createTypedArrayList(MelteviaDevice.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean isTapPlaying(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_isTapPlaying, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public List<MelteviaDevice> getDevicesToCalibrate() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<MelteviaDevice> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getDevicesToCalibrate, data, reply, 0);
					reply.readException();
					
					result = reply.createTypedArrayList(MelteviaDevice.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean startCalibration(List<MelteviaDevice> devices) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					// Writes the count and then each device behind its own marker. A null list is
					// written with count -1.
					data.writeTypedList(devices);
					
					mRemote.transact(Stub.TRANSACTION_startCalibration, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean cancelCalibration() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					// The request carries only the token, and the reply only a boolean.
					mRemote.transact(Stub.TRANSACTION_cancelCalibration, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean resetCalibration(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_resetCalibration, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public List<MelteviaDevice> getMutedDevices() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<MelteviaDevice> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					
					mRemote.transact(Stub.TRANSACTION_getMutedDevices, data, reply, 0);
					reply.readException();
					
					result = reply.createTypedArrayList(MelteviaDevice.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public String getDeviceName(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceName, data, reply, 0);
					reply.readException();
					
					// The name may come back null.
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public String getDeviceAlias(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceAlias, data, reply, 0);
					reply.readException();
					
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setDeviceAlias(MelteviaDevice device, String alias) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// The alias follows the device, which is the order the Stub expects.
					data.writeString(alias);
					
					mRemote.transact(Stub.TRANSACTION_setDeviceAlias, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceBondState(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceBondState, data, reply, 0);
					reply.readException();
					
					// Returned without interpretation; there is no fallback value for a missing
					// answer, because any failure throws instead.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceA2dpSupport(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceA2dpSupport, data, reply, 0);
					reply.readException();
					
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceHfpSupport(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceHfpSupport, data, reply, 0);
					reply.readException();
					
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceConnectionState(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceConnectionState, data, reply, 0);
					reply.readException();
					
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceCategory(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceCategory, data, reply, 0);
					reply.readException();
					
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setDeviceCategory(MelteviaDevice device, int category) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// The category follows the device data.
					data.writeInt(category);
					
					mRemote.transact(Stub.TRANSACTION_setDeviceCategory, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceChannels(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceChannels, data, reply, 0);
					reply.readException();
					
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setDeviceChannels(MelteviaDevice device, int channels) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// The channel count follows the device data.
					data.writeInt(channels);
					
					mRemote.transact(Stub.TRANSACTION_setDeviceChannels, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceVolume(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceVolume, data, reply, 0);
					reply.readException();
					
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean setDeviceVolume(MelteviaDevice device, int volume) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// The volume follows the device data and is sent unclamped.
					data.writeInt(volume);
					
					mRemote.transact(Stub.TRANSACTION_setDeviceVolume, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public int getDeviceMuteState(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getDeviceMuteState, data, reply, 0);
					reply.readException();
					
					// The mute state is read as a raw int rather than reduced to a boolean.
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean muteDevice(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_muteDevice, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean unmuteDevice(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_unmuteDevice, data, reply, 0);
					reply.readException();
					
					// Only nonzero becomes true, so a service returning any other positive value
					// still reads as true.
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public boolean signalStrengthRefreshDevice(MelteviaDevice device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					
					// Code 50 is the highest number the Stub handles.
					mRemote.transact(Stub.TRANSACTION_signalStrengthRefreshDevice, data, reply, 0);
					reply.readException();
					
					int resultNum = reply.readInt();
					if (resultNum != 0) {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
	
	/**
	 * Registers a listener for callbacks from the service.
	 * 
	 * @param listener
	 * 
	 * @throws RemoteException
	 */
	public void registerListener(IMelteviaListener listener) throws RemoteException;
	
	/**
	 * Unregisters a previously registered listener.
	 * 
	 * @param listener
	 * 
	 * @throws RemoteException
	 */
	public void unregisterListener(IMelteviaListener listener) throws RemoteException;
	
	/**
	 * @param newState
	 *            New state.
	 * 
	 * @throws RemoteException
	 */
	public void handleBluetoothStateChanged(int newState) throws RemoteException;
	
	/**
	 * @return True if enabled, false otherwise.
	 * 
	 * @throws RemoteException
	 */
	public boolean isEnabled() throws RemoteException;
	
	/**
	 * @return True if busy, false otherwise.
	 * 
	 * @throws RemoteException
	 */
	public boolean isBusy() throws RemoteException;
	
	/**
	 * Enable Bluetooth.
	 * 
	 * @throws RemoteException
	 */
	public boolean enable() throws RemoteException;
	
	/**
	 * Disable Bluetooth.
	 * 
	 * @throws RemoteException
	 */
	public boolean disable() throws RemoteException;
	
	/**
	 * Returns a state code from the service as a raw int; this interface defines no values for it.
	 */
	public int getState() throws RemoteException;
	
	/**
	 * Carried across processes as 1 or 0.
	 */
	public boolean isDiscovering() throws RemoteException;
	
	/**
	 * The returned flag crosses as 1 or 0, just as it was produced by the implementation.
	 */
	public boolean startDiscovery() throws RemoteException;
	
	/**
	 * Same int-encoded boolean reply as startDiscovery.
	 */
	public boolean cancelDiscovery() throws RemoteException;
	
	/**
	 * May return null as well as an empty list, and the client receives whichever was sent.
	 */
	public List<MelteviaDevice> getBondedDevices() throws RemoteException;
	
	/**
	 * The encoding allows a null device, which reaches the implementation as null.
	 */
	public boolean removeBond(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The address and the result may both be null, and a null result is sent as marker 0.
	 */
	public MelteviaDevice getRemoteDevice(String address) throws RemoteException;
	
	/**
	 * A null device is carried as marker 0 and reaches the implementation as null.
	 */
	public boolean connect(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Encoded like connect, under its own transaction code.
	 */
	public boolean disconnect(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The wire order is device, varient, accept as 0 or 1, then passkey. The last parameter is
	 * named passkey here and passKey in Stub and Proxy.
	 */
	public boolean sspReplyDevice(MelteviaDevice device, int varient, boolean accept, int passkey) throws RemoteException;
	
	/**
	 * The pin may be null or empty, and the two arrive as different values.
	 */
	public boolean setDevicePin(MelteviaDevice device, byte[] pin) throws RemoteException;
	
	/**
	 * The flag crosses as 1 or 0.
	 */
	public boolean setDiscoverable(boolean enabled) throws RemoteException;
	
	/**
	 * The flag crosses as 1 or 0.
	 */
	public boolean setAutoConnect(boolean autoConnect) throws RemoteException;
	
	/**
	 * The maximum is sent unchecked by both Proxy and Stub.
	 */
	public boolean setMaximumDevices(int maximum) throws RemoteException;
	
	/**
	 * Same list encoding as getBondedDevices.
	 */
	public List<MelteviaDevice> getConnectedDevices() throws RemoteException;
	
	/**
	 * The states array may be null or empty, and the implementation receives it that way.
	 */
	public List<MelteviaDevice> getDevicesMatchingConnectionStates(int[] states) throws RemoteException;
	
	/**
	 * Device argument encoded with the 1/0 presence marker.
	 */
	public boolean connectHfp(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Device argument encoded with the 1/0 presence marker.
	 */
	public boolean disconnectHfp(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Besides getRemoteDevice, this is the only method that returns a single nullable device.
	 */
	public MelteviaDevice getHfpConnectedDevice() throws RemoteException;
	
	/**
	 * Same list encoding as getBondedDevices.
	 */
	public List<MelteviaDevice> getHfpSupportedDevices() throws RemoteException;
	
	/**
	 * The device argument may be null and the reply is an int-encoded boolean.
	 */
	public boolean isTapPlaying(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Returns the devices that still need calibration.
	 * 
	 * @return List of devices to calibrate.
	 */
	public List<MelteviaDevice> getDevicesToCalibrate() throws RemoteException;
	
	/**
	 * Starts calibrating the given devices.
	 * 
	 * @param devices
	 *            List of devices to calibrate.
	 */
	public boolean startCalibration(List<MelteviaDevice> devices) throws RemoteException;
	
	/**
	 * Cancels any calibration in progress.
	 */
	public boolean cancelCalibration() throws RemoteException;
	
	/**
	 * Reset calibration on particular device.
	 */
	public boolean resetCalibration(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Same list encoding as getBondedDevices.
	 */
	public List<MelteviaDevice> getMutedDevices() throws RemoteException;
	
	/**
	 * Both the device argument and the returned name may be null.
	 */
	public String getDeviceName(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Both the device argument and the returned alias may be null.
	 */
	public String getDeviceAlias(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The device is sent first, then the alias string, which may be null.
	 */
	public boolean setDeviceAlias(MelteviaDevice device, String alias) throws RemoteException;
	
	/**
	 * Raw int reply with no meaning fixed by this interface.
	 */
	public int getDeviceBondState(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Raw int reply, passed through unchanged.
	 */
	public int getDeviceA2dpSupport(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Raw int reply, passed through unchanged.
	 */
	public int getDeviceHfpSupport(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Raw int reply. Callers can compare it with the states given to
	 * getDevicesMatchingConnectionStates only if the implementation uses the same codes for both.
	 */
	public int getDeviceConnectionState(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Raw int reply, passed through unchanged.
	 */
	public int getDeviceCategory(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The device is sent first, then the category int.
	 */
	public boolean setDeviceCategory(MelteviaDevice device, int category) throws RemoteException;
	
	/**
	 * Raw int reply, passed through unchanged.
	 */
	public int getDeviceChannels(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The device is sent first, then the channels int.
	 */
	public boolean setDeviceChannels(MelteviaDevice device, int channels) throws RemoteException;
	
	/**
	 * Raw int reply with no range applied in transit.
	 */
	public int getDeviceVolume(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The device is sent first, then the volume int, unclamped.
	 */
	public boolean setDeviceVolume(MelteviaDevice device, int volume) throws RemoteException;
	
	/**
	 * Returned as an int, not a boolean.
	 */
	public int getDeviceMuteState(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Device argument encoded with the 1/0 presence marker; the reply is an int-encoded boolean.
	 */
	public boolean muteDevice(MelteviaDevice device) throws RemoteException;
	
	/**
	 * Encoded like muteDevice, under its own transaction code.
	 */
	public boolean unmuteDevice(MelteviaDevice device) throws RemoteException;
	
	/**
	 * The last method in the contract, carried as code 50.
	 */
	public boolean signalStrengthRefreshDevice(MelteviaDevice device) throws RemoteException;
}
