/*
 * Robolectric tests for the device picker, covering how paired and discovered devices are listed
 * and picked, the scan button and how the screen ends. Each test first gives the shadow Bluetooth
 * adapter its bonded devices and builds the activity through setup. It then drives discovery by
 * sending broadcasts and clicking rows. Results are read back from the shadow activity's result
 * code and intent. The adapter is the process-wide default, so discovery state set by the activity
 * is checked on that same object.
 */
package com.selvevan.STerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	/**
	 * The same default adapter the activity gets, so its shadow can be given bonded devices and
	 * asked whether discovery is running.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Builds a shadow device whose name may be null, so tests can check that unnamed devices are
	 * left out.
	 */
	private static BluetoothDevice device(String name, String mac, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/**
	 * Bonded devices must be set before setup, since the paired list is expected to be filled as
	 * soon as the activity is up. Called with no arguments, it gives an empty bonded set.
	 */
	private ActivityController<DeviceListActivity> open(BluetoothDevice... bonded) {
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
		return Robolectric.buildActivity(DeviceListActivity.class).setup();
	}

	private static void broadcast(Activity activity, Intent intent) {
		activity.sendBroadcast(intent);
		// Runs the queued main-thread work so the activity's receiver has handled the broadcast
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void found(Activity activity, BluetoothDevice device) {
		broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/**
	 * Renders a fresh row from the adapter with no recycled view, so row text and color can be
	 * read without any layout pass.
	 */
	private static TextView rowText(ListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	/**
	 * Passes no row view and uses the position as the row id.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	/**
	 * A pick means RESULT_OK, the chosen MAC as the address extra, and the activity finishing.
	 */
	private static void assertPicked(Activity activity, String mac) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(mac, shadowOf(activity).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pairedSelvevanDevicesAreListedByNameAndPickedByMac() {
		// Of the four bonded devices, only the two whose names start with "Selvevan" should be
		// listed. The headset and the unnamed one are left out. The HashSet gives no order, so
		// listing A before B shows a sort by name.
		DeviceListActivity activity = open(
				device("Selvevan B", "00:00:00:00:00:02", BluetoothDevice.BOND_BONDED),
				device("Headset", "00:00:00:00:00:03", BluetoothDevice.BOND_BONDED),
				device(null, "00:00:00:00:00:04", BluetoothDevice.BOND_BONDED),
				device("Selvevan A", "00:00:00:00:00:01", BluetoothDevice.BOND_BONDED)).get();
		ListView paired = activity.findViewById(R.id.paired_devices);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
		assertEquals(2, paired.getAdapter().getCount());
		assertEquals("Selvevan A", rowText(paired, 0, R.id.BT_Name).getText().toString());
		assertEquals("00:00:00:00:00:01", rowText(paired, 0, R.id.BT_Mac).getText().toString());
		assertEquals("Selvevan B", rowText(paired, 1, R.id.BT_Name).getText().toString());

		// Row 1 is "Selvevan B", so the result must carry its MAC ending in 02.
		click(paired, 1);
		assertPicked(activity, "00:00:00:00:00:02");
	}

	@Test
	public void withoutPairedDevicesThePairedTitleStaysHidden() {
		DeviceListActivity activity = open().get();
		assertEquals(View.GONE, activity.findViewById(R.id.title_paired_devices).getVisibility());
	}

	@Test
	public void scanButtonStartsAndCancelsDiscoveryAndANewScanShowsOnlyItsFinds() {
		DeviceListActivity activity = open().get();
		Button scan = activity.findViewById(R.id.button_scan);
		ListView found = activity.findViewById(R.id.new_devices);

		// The first click starts discovery, shows the scanning title and the found list, and
		// relabels the button.
		scan.performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(activity.getText(R.string.scanning), activity.getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_new_devices).getVisibility());
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(activity.getText(R.string.uploading), scan.getText());
		found(activity, device("Selvevan 1", "00:00:00:00:00:11", BluetoothDevice.BOND_NONE));

		// A second click while scanning cancels discovery and restores the button label.
		scan.performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals(activity.getText(R.string.button_scan), scan.getText());

		// A fresh scan must drop "Selvevan 1" from the earlier scan, leaving one row.
		scan.performClick();
		found(activity, device("Selvevan 2", "00:00:00:00:00:12", BluetoothDevice.BOND_NONE));
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Selvevan 2", rowText(found, 0, R.id.BT_Name).getText().toString());

		// 1 row plus 60 repeats plus "Selvevan 3" gives the 62 rows asserted, with "Selvevan 3"
		// expected in the first row.
		for (int i = 0; i < 60; i++)
			found(activity, device("Selvevan 2", "00:00:00:00:00:12", BluetoothDevice.BOND_NONE));
		found(activity, device("Selvevan 3", "00:00:00:00:00:13", BluetoothDevice.BOND_NONE));
		assertEquals(62, found.getAdapter().getCount());
		assertEquals("Selvevan 3", rowText(found, 0, R.id.BT_Name).getText().toString());
	}

	@Test
	public void foundDevicesListSelvevanFirstThenByNameSkippingPairedUnnamedAndRepeated() {
		DeviceListActivity activity = open().get();
		activity.findViewById(R.id.button_scan).performClick();
		found(activity, device("Zeta", "00:00:00:00:00:21", BluetoothDevice.BOND_NONE));
		// This one is bonded and should be skipped. The next has no name and is skipped too.
		found(activity, device("Selvevan 9", "00:00:00:00:00:22", BluetoothDevice.BOND_BONDED));
		found(activity, device(null, "00:00:00:00:00:23", BluetoothDevice.BOND_NONE));
		found(activity, device("Selvevan 2", "00:00:00:00:00:24", BluetoothDevice.BOND_NONE));
		found(activity, device("Alpha", "00:00:00:00:00:25", BluetoothDevice.BOND_NONE));
		// Same name as the first Zeta but a different MAC.
		found(activity, device("Zeta", "00:00:00:00:00:26", BluetoothDevice.BOND_NONE));
		ListView list = activity.findViewById(R.id.new_devices);
		ListAdapter rows = list.getAdapter();

		// Four rows: Selvevan 2 first and highlighted, then Alpha and Zeta by name, with the first
		// Zeta's MAC 21 kept. The repeated Zeta is the fourth row, rendered GONE.
		assertEquals(4, rows.getCount());
		assertEquals("Selvevan 2", rowText(list, 0, R.id.BT_Name).getText().toString());
		assertEquals(Color.parseColor("#ff7400"), rowText(list, 0, R.id.BT_Name).getCurrentTextColor());
		assertEquals("Alpha", rowText(list, 1, R.id.BT_Name).getText().toString());
		assertTrue(Color.parseColor("#ff7400") != rowText(list, 1, R.id.BT_Name).getCurrentTextColor());
		assertEquals("Zeta", rowText(list, 2, R.id.BT_Name).getText().toString());
		assertEquals("00:00:00:00:00:21", rowText(list, 2, R.id.BT_Mac).getText().toString());
		assertEquals(View.GONE, rows.getView(3, null, list).getVisibility());

		// Alpha is not a Selvevan device, so picking it only shows a toast and the screen stays
		// open.
		click(list, 1);
		assertEquals(activity.getText(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Discovery is restarted so the next pick can be seen to cancel it.
		activity.findViewById(R.id.button_scan).performClick();
		click(list, 0);
		assertFalse(adapter.isDiscovering());
		assertPicked(activity, "00:00:00:00:00:24");
	}

	@Test
	public void finishedScanSetsTheSelectTitle() {
		DeviceListActivity activity = open().get();
		activity.findViewById(R.id.button_scan).performClick();
		// Discovery is stopped on the adapter first so its state agrees with the finished
		// broadcast sent next.
		adapter.cancelDiscovery();
		broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(activity.getText(R.string.select_device), activity.getTitle());
	}

	@Test
	public void leavingWithoutAPickCancelsAndStopsDiscovery() {
		ActivityController<DeviceListActivity> controller = open();
		controller.get().findViewById(R.id.button_scan).performClick();
		// Tearing down mid-scan with no pick must stop discovery and leave the default
		// RESULT_CANCELED.
		controller.pause().stop().destroy();
		assertFalse(adapter.isDiscovering());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
	}
}
