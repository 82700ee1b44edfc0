/*
 * Opens an RFCOMM socket to a Bluetooth printer by trying the candidate service UUIDs in order,
 * and then writes raw bytes to it. When no candidates are given, the standard Serial Port Profile
 * UUID is used. connect must succeed before sendData, and disconnect closes the socket and drops
 * the stream.
 */
package com.lanvitix.bgppdv.printer_agent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * RFCOMM connection to a Bluetooth printer. The constructor only stores its arguments; connect()
 * opens the socket and throws when no UUID could be connected.
 */
public class BluetoothConnectorGeneric {
    /**
     * The well-known Serial Port Profile UUID that serial Bluetooth devices advertise.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuidCandidates;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothConnectorGeneric(BluetoothDevice device, boolean secure, BluetoothAdapter adapter,
                                     List<UUID> uuidCandidates) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        // A null or empty list becomes a one-element list, so the loop in connect runs at least
        // once and failure is set whenever every attempt fails.
        this.uuidCandidates = (uuidCandidates == null || uuidCandidates.isEmpty())
                ? Collections.singletonList(SPP_UUID) : uuidCandidates;
    }

    public void connect() throws IOException {
        // Discovery slows a connection down, so it is stopped first.
        adapter.cancelDiscovery();

        IOException failure = null;
        // For example, with two candidates where the first fails: that socket is closed, the
        // second is tried, and only if it also fails is its exception, the last one, thrown.
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket s = secure ? device.createRfcommSocketToServiceRecord(uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(uuid);
            try {
                s.connect();
                socket = s;
                outputStream = s.getOutputStream();
                return;
            } catch (IOException e) {
                failure = e;
                try {
                    s.close();
                } catch (IOException ignore) {
                }
            }
        }
        throw failure;
    }

    /**
     * Requires a successful connect; before it, or after disconnect, outputStream is null.
     */
    public void sendData(byte[] data) throws IOException {
        outputStream.write(data);
        outputStream.flush();
    }

    /**
     * Does nothing when no socket is open.
     */
    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
            outputStream = null;
        }
    }
}
