package com.lanvitix.bgppdv.printer_agent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends Activity {

	/**
	 * Row views come from the device layout and the data is read straight from the shared
	 * container, so callers must call notifyDataSetChanged after add or clear for the ListView to
	 * redraw.
	 */
	private final DeviceAdapter mAdapter = new DeviceAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is and only its two text fields are rewritten; a new row
			// is inflated without a parent.
			if (convertView == null) {
				convertView = LayoutInflater.from(ScanActivity.this).inflate(R.layout.device, null);
			}
			Device device = getContainer().get(position);

			((TextView) convertView.findViewById(R.id.name)).setText(device.getName());
			((TextView) convertView.findViewById(R.id.address)).setText(device.getAddress());

			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return getContainer().get(position);
		}

		@Override
		public int getCount() {
			return getContainer().size();
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; since add only appends, an id stays stable until the next
			// clear.
			return position;
		}

	};

	/**
	 * Shown when discovery finishes with an empty list; tapping it starts another scan.
	 */
	TextView tvZeroFound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices);
		tvZeroFound = findViewById(R.id.textView1);
		tvZeroFound.setOnClickListener(v -> startDiscovery());
		ListView devicesList = findViewById(R.id.devices);

		devicesList.setAdapter(mAdapter);
		devicesList.setOnItemClickListener((parent, view, position, id) -> {
			Device item = (Device) mAdapter.getItem(position);

			SharedPreferences.Editor editor = getSharedPreferences("printer",
					MODE_PRIVATE).edit();
			editor.putString("connectionString", "bth://" + item.getAddress());
			editor.putString("type", item.getName());
			editor.apply();

			// The disable entry is recognised by its label text, not by its null address.
			if (item.getName().equals(getString(R.string.desativar))) {
				Globals.showMessage(ScanActivity.this, getString(R.string.impressora_desativada),
						() -> {
							setResult(1);
							finish();
						});
			} else if (PrinterDriver.SUPPORTS_INTENSITY_CONTROL) {
				showIntensityOptions();
			} else {
				PrinterAgent.printTest(ScanActivity.this);
				Globals.showMessage(
						ScanActivity.this,
						getString(R.string.impressora_instalada),
						() -> {
							setResult(1);
							finish();
						});
			}
		});

		// The receiver is registered here and unregistered in onDestroy, so scan broadcasts reach
		// the list for the whole life of the screen, including while it is stopped.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, mIntentFilter);
	}

	BluetoothAdapter mBluetoothAdapter;

	/**
	 * Carries the delayed rescans; onDestroy drops its pending callbacks so none run after the
	 * screen is gone.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Held so the dialog's own buttons and show listener can dismiss it or reach its window.
	 */
	AlertDialog alerta = null;

	/**
	 * Intensity level saved by the confirm button; it stays 4 unless a list tap sets it, and list
	 * taps save and finish straight away.
	 */
	int choice = 4;

	/**
	 * Button 24 only closes the dialog and saves no intensity; button 25 prints a test and, once
	 * the message is closed, saves choice. Picking a list row saves its position plus one and
	 * prints a test right away.
	 */
	private void showIntensityOptions() {
		final View optionsView = getLayoutInflater().inflate(
				R.layout.printer_intensity_options, null);
		optionsView.findViewById(R.id.button24).setOnClickListener((v) -> alerta.dismiss());
		optionsView.findViewById(R.id.button25).setOnClickListener(v -> {
            PrinterAgent.printTest(ScanActivity.this);
            Globals.showMessage(ScanActivity.this,
                    getString(R.string.impressora_instalada),
                    () -> {
                        SharedPreferences.Editor editor = getSharedPreferences(
                                "printer",
                                MODE_PRIVATE).edit();
                        editor.putInt("intensity", choice);
                        editor.apply();
                        setResult(1);
                        finish();
                    });

            alerta.dismiss();
        });


		AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
		builder.setTitle(R.string.intensidade_da_impress_o);

		builder.setView(optionsView);
		alerta = builder.create();

		// The list lives in the inflated view, so the show listener looks it up through the dialog
		// window once the dialog is shown, and only then attaches the click handler and the
		// choices.
		alerta.setOnShowListener(dialogInterface -> {
            ListView lv = alerta.getWindow().findViewById(R.id.lvChoices);
            lv.setOnItemClickListener((parent, view, position, id) -> {

                // Rows from the fifth on ask for confirmation first: position 4 gives level 5 and
                // a warning, while position 2 saves level 3 at once. Declining the warning leaves
                // choice and the preferences unchanged.
                if (position + 1 >= 5) {
                    final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
                            ScanActivity.this);

                    confirmBuilder.setNegativeButton(R.string.nao,
                            null);
                    confirmBuilder.setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    int which) {

                                    choice = (position + 1);
                                    SharedPreferences.Editor editor = getSharedPreferences(
                                            "printer",
                                            MODE_PRIVATE).edit();
                                    editor.putInt("intensity", choice);
                                    editor.apply();
                                    PrinterAgent.printTest(ScanActivity.this);
                                    setResult(1);
                                    finish();

                                }
                            });

                    confirmBuilder
                            .setMessage(R.string.aten_o_valores_altos_podem_levar_queima_da_cabe_a_de_impress_o_teste_gradualmente_deseja_continuar);
                    confirmBuilder
                            .setTitle(R.string.confirmacao);
                    confirmBuilder.show();
                } else {
                    choice = (position + 1);
                    SharedPreferences.Editor editor = getSharedPreferences(
                            "printer",
                            MODE_PRIVATE).edit();
                    editor.putInt("intensity", choice);
                    editor.apply();
                    PrinterAgent.printTest(ScanActivity.this);
                    setResult(1);
                    finish();
                }
            });

            String[] itens = getResources().getStringArray(R.array.printer_intensity_choices);
            lv.setAdapter(new ArrayAdapter(ScanActivity.this,
                    android.R.layout.simple_list_item_1, android.R.id.text1, itens));

        });
		alerta.show();
	}

	/**
	 * Unregistering pairs with the registration in onCreate; removing the handler callbacks stops
	 * the enable-and-retry loop.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Runs a scan each time the screen becomes visible, so returning to it refreshes the list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startDiscovery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id onOptionsItemSelected checks to start a rescan.
		menu.add(0, 1, 0, R.string.scan_menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			startDiscovery();
		}
		return super.onOptionsItemSelected(item);
	}

	private void startDiscovery() {

		// Fine location is checked, and on API 31 and up the Bluetooth scan permission too. Once
		// they are granted, no other permission is requested.
		boolean hasPermission = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this,
				Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);

		// Below API 23 with the permission missing, nothing is requested and no scan starts.
		if(hasPermission) {
			continueDoDiscovery();
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The request code is not checked in onRequestPermissionsResult, which reads only the
			// first result.
			ActivityCompat.requestPermissions(this,
					new String[]{
							Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.ACCESS_FINE_LOCATION
					},
					1);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this,
					new String[]{
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					},
					1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Needs at least two results with the first granted: BLUETOOTH_SCAN on API 31 and up,
		// coarse location below that. Any other outcome, including a cancelled request with no
		// results, shows a toast and closes the screen.
		if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			continueDoDiscovery();
		} else {
			Toast.makeText(this, R.string.n_o_poss_vel_usar_a_impressora_sem_essa_permiss_o, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Reached only once the permission check passes. The default adapter is read again into a
	 * local that hides the field; with no adapter a dialog closes the screen when OK is pressed.
	 */
	private void continueDoDiscovery() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(R.string.aviso);
			dialog.setMessage(getString(
					R.string.bluetooth_n_o_dispon_vel_neste_aparelho));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					(dialogInterface, which) -> finish());
			dialog.show();
		} else {

			if (!mBluetoothAdapter.isEnabled()) {
				// enable() returns before the radio is on. The scan is retried after 5 seconds
				// through startDiscovery, which checks permission again, and this repeats while
				// the adapter stays off, until the screen is destroyed.
				mBluetoothAdapter.enable();

				mHandler.postDelayed(this::startDiscovery, 5000);

			} else {


				// Results arrive through mReceiver: started clears the list, found adds devices,
				// finished hides the progress bar.
				mBluetoothAdapter.startDiscovery();

			}

		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each scan restarts from a list holding only the disable entry, so that entry sits at
			// position 0.
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

				tvZeroFound.setVisibility(View.GONE);
				mAdapter.clear();
				mAdapter.add(new Device(getString(R.string.desativar), null));
				mAdapter.notifyDataSetChanged();

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Any exception while updating the views here is ignored.
				try {
					findViewById(R.id.progressBar1).setVisibility(View.GONE);
					// The disable entry added on start keeps the count at one or more, so it is
					// zero here only when no start broadcast has been handled since the screen was
					// created.
					if (mAdapter.getCount() == 0) {
						tvZeroFound.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Devices are deduplicated by address; one with no name is listed under the
				// unknown-device label.
				if (device != null && !mAdapter.has(device.getAddress())) {

					Device dev = device.getName() == null
							? new Device(
							getString(
									R.string.scan_unknown_device),
							device.getAddress())
							: new Device(device.getName(),
							device.getAddress());
					mAdapter.add(dev);

					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Immutable name and address pair; the disable entry is the one built with a null address.
	 */
	private static class Device {
		private final String mName;
		private final String mAddress;

		Device(String name, String address) {

			mName = name;
			mAddress = address;
		}

		public String getName() {
			return mName;
		}

		String getAddress() {
			return mAddress;
		}
	}

	/**
	 * Abstract so the activity supplies the view methods; it owns the device list and deduplicates
	 * by address. has compares the given address against each stored one, so it must not be called
	 * with null, while the disable entry's null address simply never matches.
	 */
	private abstract static class DeviceAdapter extends BaseAdapter {

		private final ArrayList<Device> mDevices = new ArrayList<Device>();

		List<Device> getContainer() {
			return mDevices;
		}

		public void add(Device device) {
			mDevices.add(device);
		}

		void clear() {
			mDevices.clear();
		}

		public boolean has(String address) {
			for (Device device : mDevices) {
				if (address.equals(device.mAddress)) {
					return true;
				}
			}
			return false;
		}

	}

}
