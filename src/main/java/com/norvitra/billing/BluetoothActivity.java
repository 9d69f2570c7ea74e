/*
 * Lets the user choose a receipt printer over Bluetooth. A status box covers three blocking
 * conditions: no adapter, missing runtime permissions, or the adapter switched off. Otherwise the
 * screen lists bonded devices and unbonded devices found by discovery. One broadcast receiver,
 * registered only when an adapter exists, feeds discovery results, discovery end, adapter state
 * and bond changes back into render and renderLists. Tapping a bonded device runs choose, which
 * test-connects on a background thread and saves the device only if the connection succeeds.
 * Tapping a found device runs pair, and a later BOND_BONDED broadcast for that address hands it on
 * to choose.
 */
package com.norvitra.billing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The Bluetooth workstation: paired printers + scan/pair + state handling. */
public final class BluetoothActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores it and simply
     * re-renders.
     */
    private static final int REQ_PERM = 41;
    /**
     * Request code for the enable dialog; the new adapter state reaches the screen through
     * ACTION_STATE_CHANGED and onResume, both of which call render.
     */
    private static final int REQ_ENABLE = 42;

    private BluetoothAdapter adapter;
    /**
     * Set when the user taps Allow or starts a scan; it separates a first-time request from a
     * permanent denial and gates the "none found" message.
     */
    private boolean asked;     // runtime request resolved at least once
    /**
     * True from a successful startDiscovery until ACTION_DISCOVERY_FINISHED; while set, the scan
     * button is disabled and the found list shows the scanning text.
     */
    private boolean scanning;
    /**
     * Guards unregisterReceiver in onDestroy, because the receiver is registered only when an
     * adapter exists.
     */
    private boolean registered;

    /**
     * Keyed by address, so repeated ACTION_FOUND broadcasts for one device replace its entry
     * instead of duplicating it; insertion order gives the on-screen order.
     */
    private final Map<String, BluetoothDevice> found = new LinkedHashMap<>();
    /**
     * Address passed to createBond by pair; bond broadcasts for any other address are ignored, and
     * it is cleared on success, on failure, or when createBond returns false.
     */
    private String pendingBond;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent i) {
            String a = i.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(a)) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here because renderLists already shows them from
                // getBondedDevices.
                if (d != null && d.getBondState() != BluetoothDevice.BOND_BONDED) {
                    found.put(d.getAddress(), d);
                    renderLists();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(a)) {
                // Clearing the flag re-enables the scan button and replaces the scanning text with
                // the empty message or the results.
                scanning = false;
                renderLists();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(a)) {
                // A full render lets the screen switch between the "off" box and the lists when
                // Bluetooth is toggled anywhere.
                render();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(a)) {
                BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra counts as BOND_NONE, which is treated as a failed pairing if the
                // address matches.
                int state = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                // Bonds made elsewhere, for example from system settings, do not trigger choose
                // here.
                if (d == null || !d.getAddress().equals(pendingBond)) return;
                // Intermediate states such as BOND_BONDING match neither branch, so pendingBond
                // stays set until a final state arrives.
                if (state == BluetoothDevice.BOND_BONDED) {
                    pendingBond = null;
                    // The device leaves the found list because it now appears among the bonded
                    // devices.
                    found.remove(d.getAddress());
                    choose(d);
                } else if (state == BluetoothDevice.BOND_NONE) {
                    pendingBond = null;
                    status(getString(R.string.bt_connect_failed, label(d)));
                }
                renderLists();
            }
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_bluetooth);
        Ui.fitSystemBars(this);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.bt_title);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.scan).setOnClickListener(v -> scan());

        // A null adapter means render shows the not-supported state, and no receiver is
        // registered.
        adapter = ReceiptPrinter.adapter(this);
        if (adapter != null) {
            IntentFilter f = new IntentFilter();
            f.addAction(BluetoothDevice.ACTION_FOUND);
            f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The filter carries exactly the four actions the receiver branches on.
            ContextCompat.registerReceiver(this, receiver, f,
                    ContextCompat.RECEIVER_EXPORTED);
            registered = true;
        }
    }

    /**
     * Rendering on every resume picks up permissions granted in the app settings screen and
     * adapter changes made while the activity was away.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private String[] needed() {
        // API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older releases need fine
        // location for discovery to return results.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
    }

    private boolean permitted() {
        // All needed permissions must be granted; a single missing one makes this false.
        for (String p : needed()) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    // ---- the three-state machine -----------------------------------------

    private void render() {
        // The checks run in order (adapter, permissions, enabled), and the first one that fails
        // decides the box; each branch still calls renderLists so the debug file printer row stays
        // current.
        View box = findViewById(R.id.state_box);
        TextView msg = findViewById(R.id.state);
        TextView btn = findViewById(R.id.state_action);
        View lists = findViewById(R.id.lists);
        View scanBtn = findViewById(R.id.scan);

        if (adapter == null) {
            box.setVisibility(View.VISIBLE);
            msg.setText(R.string.bt_not_supported);
            btn.setVisibility(View.GONE);
            // Debug builds keep the lists visible so the file printer entry can be picked without
            // Bluetooth.
            lists.setVisibility(BuildConfig.DEBUG ? View.VISIBLE : View.GONE);
            scanBtn.setVisibility(View.GONE);
            renderLists();
            return;
        }
        if (!permitted()) {
            box.setVisibility(View.VISIBLE);
            msg.setText(R.string.bt_need_permission);
            btn.setVisibility(View.VISIBLE);
            // Denied with "don't ask again" -> only Settings can fix this.
            boolean hardDenied = asked && !shouldShowAny();
            // Before any request, shouldShowRequestPermissionRationale is also false, so requiring
            // asked stops a fresh install from being sent straight to Settings.
            btn.setText(hardDenied ? R.string.bt_open_settings : R.string.bt_allow);
            btn.setOnClickListener(v -> {
                if (hardDenied) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                } else {
                    // Marking asked before the request lets the render after a denial tell a
                    // "don't ask again" refusal from a first prompt.
                    asked = true;
                    requestPermissions(needed(), REQ_PERM);
                }
            });
            lists.setVisibility(BuildConfig.DEBUG ? View.VISIBLE : View.GONE);
            scanBtn.setVisibility(View.GONE);
            renderLists();
            return;
        }
        if (!adapter.isEnabled()) {
            box.setVisibility(View.VISIBLE);
            msg.setText(R.string.bt_off);
            btn.setVisibility(View.VISIBLE);
            btn.setText(R.string.bt_turn_on);
            // If starting the enable dialog throws, the system Bluetooth settings screen is opened
            // instead.
            btn.setOnClickListener(v -> {
                try {
                    startActivityForResult(
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE);
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
            });
            lists.setVisibility(BuildConfig.DEBUG ? View.VISIBLE : View.GONE);
            scanBtn.setVisibility(View.GONE);
            renderLists();
            return;
        }
        // All three checks passed, so only the lists and the scan button are shown.
        box.setVisibility(View.GONE);
        lists.setVisibility(View.VISIBLE);
        scanBtn.setVisibility(View.VISIBLE);
        renderLists();
    }

    /**
     * True if any needed permission still qualifies for a rationale, which means the system will
     * still show the request dialog.
     */
    private boolean shouldShowAny() {
        for (String p : needed()) {
            if (shouldShowRequestPermissionRationale(p)) return true;
        }
        return false;
    }

    @Override public void onRequestPermissionsResult(int c, String[] p, int[] g) {
        super.onRequestPermissionsResult(c, p, g);
        render();                                  // re-evaluate, never gate the screen
    }

    // ---- lists -----------------------------------------------------------

    private boolean ready() { return adapter != null && permitted() && adapter.isEnabled(); }

    /**
     * Both lists are rebuilt from scratch on every call, so rows always reflect the current bonded
     * set, found, and the stored device.
     */
    private void renderLists() {
        LinearLayout paired = findViewById(R.id.paired);
        LinearLayout foundList = findViewById(R.id.found);
        paired.removeAllViews();
        foundList.removeAllViews();

        // The stored address decides which row gets the "current" tag.
        String current = PrinterPrefs.deviceAddress(this);

        // Debug builds only: a file-backed printer entry that needs no Bluetooth.
        if (BuildConfig.DEBUG) {
            paired.addView(row(getString(R.string.bt_file_printer), "",
                    PrinterPrefs.FILE_DEVICE.equals(current),
                    v -> {
                        // The file printer is saved directly, without the connection test that
                        // choose performs.
                        PrinterPrefs.setDevice(this, PrinterPrefs.FILE_DEVICE,
                                getString(R.string.bt_file_printer));
                        status(getString(R.string.bt_selected,
                                getString(R.string.bt_file_printer)));
                        renderLists();
                    }));
        }

        int pairedVisible = 0;
        // Without ready, bonded and found rows are not built, leaving at most the debug row.
        if (ready()) {
            List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
            // likely printers first
            devices.sort((a, b) -> Boolean.compare(!isPrinter(a), !isPrinter(b)));
            for (BluetoothDevice d : devices) {
                pairedVisible++;
                paired.addView(row(label(d), d.getAddress(),
                        d.getAddress().equals(current), v -> choose(d)));
            }
            for (BluetoothDevice d : found.values()) {
                foundList.addView(row(label(d), d.getAddress(), false, v -> pair(d)));
            }
        }

        // Never a bare heading over nothing.
        findViewById(R.id.paired_empty).setVisibility(
                ready() && pairedVisible == 0 ? View.VISIBLE : View.GONE);
        TextView fe = findViewById(R.id.found_empty);
        // Scanning text takes precedence; "none found" appears only after a scan has been asked
        // for and found stayed empty; otherwise the line is hidden.
        if (scanning) {
            fe.setVisibility(View.VISIBLE);
            fe.setText(R.string.bt_scanning);
        } else if (ready() && found.isEmpty() && asked) {
            fe.setVisibility(View.VISIBLE);
            fe.setText(R.string.bt_none_found);
        } else {
            fe.setVisibility(View.GONE);
        }
        // Disabling scan during discovery stops a second tap from clearing found mid-scan.
        findViewById(R.id.scan).setEnabled(!scanning);
    }

    private boolean isPrinter(BluetoothDevice d) {
        try {
            BluetoothClass cl = d.getBluetoothClass();
            // Only the IMAGING major class counts as a printer; a missing class or any exception
            // counts as not a printer.
            return cl != null && cl.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
        } catch (Exception e) { return false; }
    }

    private String label(BluetoothDevice d) {
        String n = null;
        // getName may throw, for example without BLUETOOTH_CONNECT; a null, blank or failed name
        // falls back to the unnamed label.
        try { n = d.getName(); } catch (Exception ignored) { }
        return n == null || n.trim().isEmpty() ? getString(R.string.bt_unnamed) : n;
    }

    private View row(String title, String sub, boolean current, View.OnClickListener go) {
        // The paired list is passed only for layout parameters; attachToRoot is false, so the
        // caller adds the row to either list.
        View row = LayoutInflater.from(this).inflate(R.layout.row_simple,
                findViewById(R.id.paired), false);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        ((TextView) row.findViewById(R.id.sub)).setText(sub);
        TextView tag = row.findViewById(R.id.tag);
        tag.setText(current ? getString(R.string.bt_current) : "");
        row.setOnClickListener(go);
        return row;
    }

    private void status(String s) {
        TextView t = findViewById(R.id.status);
        t.setText(s);
        // A null or empty message hides the status line.
        t.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ---- actions ---------------------------------------------------------

    private void scan() {
        // When not ready, a re-render shows whichever blocking state applies instead of scanning.
        if (!ready()) { render(); return; }
        asked = true;
        // Results from a previous scan are dropped so only devices seen in this run are listed.
        found.clear();
        try {
            // Any running discovery is cancelled first so startDiscovery begins a fresh run.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            // scanning becomes true only if startDiscovery reports success; an exception leaves it
            // false.
            scanning = adapter.startDiscovery();
        } catch (Exception e) { scanning = false; }
        renderLists();
    }

    private void pair(BluetoothDevice d) {
        // Stopping discovery makes ACTION_DISCOVERY_FINISHED clear scanning; a failure to cancel
        // does not block pairing.
        try { adapter.cancelDiscovery(); }
        catch (Exception ignored) { }
        // Set before createBond so a fast bond broadcast already matches this address.
        pendingBond = d.getAddress();
        status(getString(R.string.bt_pairing, label(d)));
        // A false return means bonding never started, so no broadcast will clear pendingBond and
        // it is reset here.
        if (!d.createBond()) {
            pendingBond = null;
            status(getString(R.string.bt_connect_failed, label(d)));
        }
    }

    /** Store the choice only once the printer has answered. */
    private void choose(BluetoothDevice d) {
        String name = label(d);
        status(getString(R.string.bt_connecting, name));
        // connect blocks, so the probe runs off the UI thread and reports back through
        // runOnUiThread.
        new Thread(() -> {
            boolean ok = false;
            try { adapter.cancelDiscovery(); } catch (Exception ignored) { }
            // Up to two attempts on the ReceiptPrinter.SPP UUID: a secure RFCOMM socket first,
            // then an insecure one; the loop stops at the first success.
            for (int attempt = 0; attempt < 2 && !ok; attempt++) {
                BluetoothSocket s = null;
                try {
                    s = attempt == 0
                            ? d.createRfcommSocketToServiceRecord(ReceiptPrinter.SPP)
                            : d.createInsecureRfcommSocketToServiceRecord(ReceiptPrinter.SPP);
                    s.connect();
                    ok = true;
                } catch (Exception ignored) {
                } finally {
                    // The socket is closed in every case, since it only tests that the printer
                    // answers.
                    if (s != null) try { s.close(); } catch (Exception ignored) { }
                }
            }
            // Copied into a final local so the UI lambda can read the result.
            boolean fok = ok;
            runOnUiThread(() -> {
                if (fok) {
                    // The device is stored only after a successful connection, so a failed probe
                    // leaves the previous choice in place.
                    PrinterPrefs.setDevice(this, d.getAddress(), name);
                    status(getString(R.string.bt_selected, name));
                } else {
                    status(getString(R.string.bt_connect_failed, name));
                }
                renderLists();
            });
        }).start();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (registered) {
            // Unregistering only when registered avoids the exception Android throws for a
            // receiver that was never registered.
            unregisterReceiver(receiver);
        }
        try {
            // Discovery is cancelled only when ready, since cancelDiscovery needs the scan
            // permission and an enabled adapter.
            if (adapter != null && ready()) adapter.cancelDiscovery();
        } catch (Exception ignored) { }
    }
}
