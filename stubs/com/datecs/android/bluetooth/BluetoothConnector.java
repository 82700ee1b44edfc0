// Stand-in for the Datecs Android SDK (com.datecs.android.bluetooth.BluetoothConnector): an RFCOMM (SPP)
// connection to a Bluetooth printer through the platform BluetoothAdapter.
package com.datecs.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;

    private BluetoothConnector(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public static BluetoothConnector getConnector(Context context) {
        return new BluetoothConnector(BluetoothAdapter.getDefaultAdapter());
    }

    public void connect(String address) throws IOException {
        if (adapter == null) throw new IOException("Bluetooth not supported");
        adapter.cancelDiscovery();
        BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        s.connect();
        socket = s;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
