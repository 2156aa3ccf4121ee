/*
 * Holds one GATT link to a vending machine and drives its setup in order: connect opens the link,
 * a successful connection starts service discovery, discovery turns on notifications of the notify
 * characteristic by writing its client configuration descriptor, and a successful descriptor write
 * reports the link ready through manager.onConnected. After that, each notification is passed to
 * manager.onPacket as raw bytes, and send writes outgoing packets to the write characteristic. The
 * gatt field is shared between the app's threads and the Bluetooth callbacks; disconnect clears it
 * before closing, so later sends and callbacks find no link.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * Bluetooth LE link to a vending machine: the app writes packets to the machine's write
 * characteristic and receives the machine's packets as notifications of its notify
 * characteristic.
 */
class BCBluetoothConnection extends BluetoothGattCallback {

    /**
     * The machine's service and its two characteristics; send and onServicesDiscovered look them
     * up by these values.
     */
    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
     * the peripheral to send notifications.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BCBluetoothManagerImpl manager;
    /**
     * Volatile because connect and disconnect run on the manager's threads, while send reads it on
     * background tasks and the callbacks compare against it; null while no link is open.
     */
    private volatile BluetoothGatt gatt;

    BCBluetoothConnection(BCBluetoothManagerImpl manager) {
        this.manager = manager;
    }

    void connect(Context context, BluetoothDevice device) {
        // autoConnect false asks for a direct connection now, and TRANSPORT_LE forces an LE link
        // on dual-mode devices; this object's callbacks then drive the setup.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        // The handle is taken and the field cleared first, so a second call, or the disconnect
        // callback of this same link, finds null and closes nothing twice.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * Writes one packet to the machine.
     */
    @SuppressWarnings("deprecation")
    void send(byte[] data) throws VendingMachineException {
        BluetoothGatt g = gatt;
        // A null handle and a service not yet discovered both count as not connected.
        BluetoothGattService service = g == null ? null : g.getService(SERVICE_UUID);
        if (service == null) {
            throw new VendingMachineException("Not connected to the vending machine.");
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        // setValue and writeCharacteristic are the pre-API-33 forms, hence the suppressed warning;
        // a false return means the write was not started.
        characteristic.setValue(data);
        if (!g.writeCharacteristic(characteristic)) {
            throw new VendingMachineException("Could not write to the vending machine.");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Discovery only follows a successful connection; a disconnect of the current link closes
        // it, while events of a handle that was already replaced or closed are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
            disconnect();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(SERVICE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            BCBluetoothLogger.error("BCBluetoothManager", "Vending machine service not found.");
            return;
        }
        // subscribe to the machine's packets
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY_UUID);
        // Local routing alone does not make the machine send; the descriptor write below enables
        // notifications on the machine's side.
        g.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Its completion arrives in onDescriptorWrite.
        g.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // A failed descriptor write reports nothing here, so the session stays in
        // TRYING_TO_CONNECT.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.onConnected();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        // From API 33 the value comes as a parameter, so the characteristic's stored value is not
        // read.
        manager.onPacket(value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // before API 33 only this form is called
        manager.onPacket(characteristic.getValue());
    }
}
