package com.selvevan.STerminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Set;

/**
 * This Activity lists the paired Selvevan devices and the devices
 * detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	private static final String TAG = "DeviceListActivity";
	/**
	 * Gates the debug log calls made when discovery starts and stops.
	 */
	private static final boolean D = true;

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesNameArrayAdapter;
	private ArrayAdapter<String> mPairedDevicesMacArrayAdapter;
	private ArrayAdapter<String> mNewDevicesNameArrayAdapter;
	private ArrayAdapter<String> mNewDevicesMacArrayAdapter;

	/**
	 * Room for 60 discovered entries per scan, doubled when full; NewCount is the index of the
	 * next free slot.
	 */
	String new_Devices_Name_Array[] = new String[60];
	String new_Devices_Mac_Array[] = new String[60];
	ListView pairedListView;
	ListView newDevicesListView;
	Button scanButton;
	TextView titleNewDevices;

	/**
	 * Counts every bonded device, whether or not its name contains Selvevan.
	 */
	int paird_devices_amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup the window
		setResult(Activity.RESULT_CANCELED);
		// The cancelled result set above stays in force if the user leaves without picking a
		// device.
		setContentView(R.layout.device_list);


		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		pairedListView = findViewById(R.id.paired_devices);
		newDevicesListView = findViewById(R.id.new_devices);

		pairedListView.setOnItemClickListener(m_pairedDeviceClickListener);
		newDevicesListView.setOnItemClickListener(m_newDeviceClickListener);

		scanButton = findViewById(R.id.button_scan);
		titleNewDevices = findViewById(R.id.title_new_devices);

		// scan bluetooth devices
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();

				titleNewDevices.setVisibility(View.VISIBLE);
				newDevicesListView.setVisibility(View.VISIBLE);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		});
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver handles both the found and the finished broadcasts, and onDestroy
		// unregisters it once.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);
		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		paird_devices_amount = pairedDevices.size();
		// If there are paired devices, list the Selvevan ones
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

			// Two passes: the first counts Selvevan names so the arrays can be sized exactly, and
			// the second fills them.
			int sier_count = 0;
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().contains("Selvevan"))
					sier_count++;
			}
			String Name[] = new String[sier_count];
			String Mac[] = new String[sier_count];

			sier_count = 0;
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().contains("Selvevan")) {
					Name[sier_count] = device.getName();
					Mac[sier_count] = device.getAddress();
					sier_count++;
				}
			}

// sort by alphabet
			String tmp_name;
			String tmp_mac;
			int index;
			// Selection sort by name. Each MAC is swapped at the same index so it stays with its
			// name. For example, [Selvevan B, Selvevan A] becomes [Selvevan A, Selvevan B].
			for (int i = 0; i < sier_count; i++) {
				tmp_name = Name[i];
				index = i;
				for (int j = i; j < sier_count; j++) {
					if (Name[j].compareTo(tmp_name) < 0) {
						tmp_name = Name[j];
						index = j;
					}
				}
				tmp_name = Name[i];
				Name[i] = Name[index];
				Name[index] = tmp_name;

				tmp_mac = Mac[i];
				Mac[i] = Mac[index];
				Mac[index] = tmp_mac;
			}
			pairedListView.setAdapter(new Paired_dataListAdapter(Name, Mac));

		} else {
			String noDevices = getResources().getText(R.string.none_paired)
					.toString();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Discovery runs on the shared adapter and keeps going after this activity ends unless it
		// is cancelled here.
		if (mBtAdapter.isDiscovering()) {
			if (D)
				Log.d(TAG, "stop");
			mBtAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	public void doDiscovery() {
		if (D)
			Log.d(TAG, "Discovery()");
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			if (D)
				Log.d(TAG, "stop");
			mBtAdapter.cancelDiscovery();
			scanButton.setText(R.string.button_scan);
		} else {
			if (D)
				Log.d(TAG, "start");
			// Starting a new scan clears the previous results, so the list only shows devices
			// found in this scan.
			for (int i = 0; i < NewCount; i++) {
				new_Devices_Name_Array[i] = "";
				new_Devices_Mac_Array[i] = "";
			}
			NewCount = 0;
			mBtAdapter.startDiscovery();
			scanButton.setText(R.string.uploading);

		}
	}

	private AdapterView.OnItemClickListener m_newDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
						
			// Cancel discovery before connecting
			mBtAdapter.cancelDiscovery();
			String info;
			// getItem returns null for rows that cannot be selected, which shows the toast instead
			// of returning a result.
			if (newDevicesListView.getAdapter().getItem(position) != null) {
				info = newDevicesListView.getAdapter().getItem(position)
						.toString();

				// Create the result Intent and include the MAC address
				Log.wtf(TAG, "MAC = " + info);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, info);
				// Set result and finish this Activity
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.unable_to_connect, Toast.LENGTH_SHORT).show();

			}
		}
	};

	private AdapterView.OnItemClickListener m_pairedDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String info;
			// This adapter only holds Selvevan entries, so a non-null MAC is expected here.
			if (pairedListView.getAdapter().getItem(position) != null) {
				info = pairedListView.getAdapter().getItem(position).toString();
				// Create the result Intent and include the MAC address
				Log.wtf(TAG, "MAC = " + info);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, info);
				// Set result and finish this Activity
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.unable_to_connect, Toast.LENGTH_SHORT).show();

			}
		}
	};
	/**
	 * Number of filled slots in the new-device arrays; it is reset each time a scan starts.
	 */
	int NewCount = 0;

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Skip devices that are already paired
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

					// Unnamed devices are skipped, so no slot below NewCount holds a null name.
					if (device.getName() != null) {
						if (NewCount == new_Devices_Name_Array.length) {
							new_Devices_Name_Array = Arrays.copyOf(new_Devices_Name_Array, NewCount * 2);
							new_Devices_Mac_Array = Arrays.copyOf(new_Devices_Mac_Array, NewCount * 2);
						}
						new_Devices_Name_Array[NewCount] = device.getName();
						new_Devices_Mac_Array[NewCount] = device.getAddress();
						NewCount++;
						
					
					// The whole list is rebuilt from every entry of this scan each time a device
					// is found.
					String Name[] = new String[NewCount];
					String Mac[] = new String[NewCount];

					// check for doubled Entries, doubled ones stay null
					for (int i = 0; i < NewCount; i++) {
						// Name fills as i advances, so only earlier copies count as duplicates.
						// For example, names A, B, A give Name = [A, B, null].
						boolean doubled = false;
						for (int j = 0; j < NewCount; j++) {
							if (new_Devices_Name_Array[i].equals(Name[j])) {
								doubled = true;
								}
						}

						if (doubled == false) {
							Name[i] = new_Devices_Name_Array[i];
							Mac[i] = new_Devices_Mac_Array[i];
						}
					}

					// bring Selvevan devices to top, sort the rest by alphabet
					String tmp_name;
					String tmp_mac;
					int index;
						// Each pass takes the last Selvevan entry from i onward, or else the
						// smallest non-null name, and swaps it into slot i together with its MAC.
						// For example, [Zeta, Selvevan 2, Alpha] becomes [Selvevan 2, Alpha,
						// Zeta].
						for (int i = 0; i < NewCount; i++) {
							tmp_name = Name[i];              
							index = i;
							boolean found_selvevan_new = false;
							for (int y = i; y < NewCount; y++) {
								if (Name[y] != null) {
									Log.d(TAG, "Count Nr.: " + NewCount  + " y =" + y);
									Log.d(TAG, "Name: " + Name[y]);
									
									if (Name[y].contains("Selvevan")) {
										tmp_name = Name[y];
										index = y;
										found_selvevan_new = true;
										}
								}
							}

							if (found_selvevan_new == false) {
								for (int j = i; j < NewCount; j++) {

									// tmp_name is null when slot i holds a dropped duplicate, so
									// nothing is swapped and the null stays in place.
									if (Name[j] != null && tmp_name != null
											&& Name[j].compareTo(tmp_name) < 0) {

										tmp_name = Name[j];
										index = j;
									}
								}
							}

							tmp_name = Name[i];
								Name[i] = Name[index];
								Name[index] = tmp_name;

								tmp_mac = Mac[i];
								Mac[i] = Mac[index];
								Mac[index] = tmp_mac;
							
						}

					newDevicesListView.setAdapter(new New_dataListAdapter(Name, Mac));
				}
				}
			}
			// When discovery is finished, change the Activity title
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Turns off the progress indicator that doDiscovery switched on.
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
			}
		}
	};

	class Paired_dataListAdapter extends BaseAdapter {

		String BT_Mac[] = null;
		String BT_Name[] = null;

		Paired_dataListAdapter() {

		}

		public Paired_dataListAdapter(String[] Name, String[] Mac) {

			BT_Name = Name;
			BT_Mac = Mac;

		}

		@Override
		public int getCount() {
			// The name and MAC arrays are always built with the same length, so either one gives
			// the row count.
			return BT_Name.length;
		}

		@Override
		public String getItem(int position) {
			return BT_Mac[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View Device_list = getLayoutInflater().inflate(
					R.layout.device_name, parent, false);

			TextView BT_Name_TV = Device_list
					.findViewById(R.id.BT_Name);
			TextView BT_Mac_TV = Device_list
					.findViewById(R.id.BT_Mac);

			BT_Name_TV.setText(BT_Name[position]);
			BT_Mac_TV.setText(BT_Mac[position]);

			return Device_list;
		}
	}

	class New_dataListAdapter extends BaseAdapter {

		String BT_Mac[] = null;
		String BT_Name[] = null;

		New_dataListAdapter() {

		}

		public New_dataListAdapter(String[] Name, String[] Mac) {

			BT_Name = Name;
			BT_Mac = Mac;

		}

		@Override
		public int getCount() {
			return BT_Name.length;
		}

		// only Selvevan devices can be selected
		@Override
		public String getItem(int position) {
			// A null return marks a non-Selvevan row as not selectable, and the click listener
			// answers it with a toast.
			if(BT_Name[position].contains("Selvevan")) return BT_Mac[position];
			else return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View Device_list = getLayoutInflater().inflate(
					R.layout.device_name, parent, false);

			TextView BT_Name_TV = Device_list
					.findViewById(R.id.BT_Name);
			TextView BT_Mac_TV = Device_list
					.findViewById(R.id.BT_Mac);
			LinearLayout Device_list_linear = Device_list
					.findViewById(R.id.Linear_layout_device_name);

			// Null rows are dropped duplicates. They are collapsed rather than removed so that
			// positions keep matching the arrays.
			if (BT_Name[position] != null) {
				if (BT_Name[position].contains("Selvevan")) {
					// Selvevan devices are highlighted so the selectable rows stand out.
					BT_Name_TV.setTextColor(Color.parseColor("#ff7400"));
				}
				BT_Name_TV.setText(BT_Name[position]);
				BT_Mac_TV.setText(BT_Mac[position]);
			} else {
				BT_Name_TV.setVisibility(View.GONE);
				BT_Mac_TV.setVisibility(View.GONE);
				Device_list_linear.setVisibility(View.GONE);
			}

			return Device_list;
		}
	}
}
