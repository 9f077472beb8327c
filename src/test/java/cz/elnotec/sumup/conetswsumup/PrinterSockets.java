/*
 * Swaps in a Robolectric shadow for BluetoothDevice, enabled by TiskarnaTest's @Config(shadows =
 * ...). It keeps the normal socket creation but records each RFCOMM socket in a static list that
 * the tests poll. The list persists across tests, so TiskarnaTest clears it before each one.
 */
package cz.elnotec.sumup.conetswsumup;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's Bluetooth device, remembering each RFCOMM socket that the app opens to a printer. */
@Implements(BluetoothDevice.class)
public class PrinterSockets extends ShadowBluetoothDevice {

    /**
     * Static so that tests can read it without reaching a shadow instance; it is filled from
     * whatever thread the app prints on.
     */
    static final List<BluetoothSocket> opened = new ArrayList<>();

    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        // @Direct calls BluetoothDevice's own createRfcommSocket and skips this shadow, so there
        // is no recursion and the socket is the one Robolectric would have returned.
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createRfcommSocket(channel);
        opened.add(socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createRfcommSocket(int channel);
    }
}
