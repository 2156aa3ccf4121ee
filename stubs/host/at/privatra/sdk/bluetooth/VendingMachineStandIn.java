/*
 * Stand-in for a vending machine (a Bluetooth LE device, not rebuilt). Host-side, for Robolectric:
 * it advertises under the machine's name and plays the machine's side of a vending session over
 * the GATT link the SDK opens (BCBluetoothConnection's service):
 * - once the app has subscribed to its packets it sends its welcome packet "HELLO <name>",
 *   unless it is silent;
 * - pressProduct(id) sends the product selection "SELECT <id>";
 * - a packet "VEND <id>" from the app (the backend's vend command) is answered with the vend
 *   result "DROPPED <id>".
 * These are the packets the Privatra backend stand-in (stubs/privatra-backend) reads and writes.
 * Packets are ASCII text; every packet the app writes is kept in received.
 */
package at.privatra.sdk.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class VendingMachineStandIn {

    public final List<String> received = new CopyOnWriteArrayList<>();

    private final String name;
    private final boolean silent;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public VendingMachineStandIn(Application context, String name, boolean silent) {
        this.name = name;
        this.silent = silent;
        // the phone: Bluetooth on, Bluetooth permissions granted
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // advertising data: the complete local name
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertising = new byte[nameBytes.length + 2];
        advertising[0] = (byte) (nameBytes.length + 1);
        advertising[1] = 0x09;
        System.arraycopy(nameBytes, 0, advertising, 2, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertising), -50, 0));
    }

    public void pressProduct(int productId) {
        send("SELECT " + productId);
    }

    private void accept(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(BCBluetoothConnection.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BCBluetoothConnection.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BCBluetoothConnection.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BCBluetoothConnection.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);

        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                if (!silent) {
                    send("HELLO " + name);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                String packet = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
                received.add(packet);
                app.onCharacteristicWrite(g, characteristic, status);
                if (packet.startsWith("VEND ")) {
                    send("DROPPED " + packet.substring(5));
                }
            }
        });
        // connects a moment later, as a real device does
        handler.post(() -> shadow.notifyConnection(g.getDevice().getAddress()));
    }

    private void send(String packet) {
        handler.post(() -> app.onCharacteristicChanged(gatt, notify, packet.getBytes(StandardCharsets.US_ASCII)));
    }
}
