/*
 * Checks the printer screens and the Bluetooth print path under Robolectric's Bluetooth shadows.
 * PrinterActivity shows the shop's paper setting, lets the phone choose its own and runs a test
 * print, here onto the debug file printer. BluetoothActivity explains missing Bluetooth,
 * permission or power, lists the file printer and the paired devices, and saves the one tapped.
 * ReceiptPrinter.print writes rows as bytes to the chosen device's socket and reports success or
 * an error through a callback.
 */
package com.norvitra.billing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest extends Host {

  private BluetoothDevice device(String address, String name, int deviceClass) {
    BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
    shadowOf(d).setName(name);
    shadowOf(d).setBluetoothClass(new BluetoothClass(deviceClass));
    return d;
  }

  /** Bluetooth on and allowed; returns the adapter. */
  private BluetoothAdapter bluetooth() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = ReceiptPrinter.adapter(app);
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test public void printerScreenTestPrintsOnTheFilePrinter() throws Exception {
    signIn();
    PrinterActivity a = Robolectric.buildActivity(PrinterActivity.class).setup().get();
    assertEquals("No printer chosen", text(a, R.id.device));
    assertEquals("Shop setting: 58 mm paper, 32 characters, cut after each bill", text(a, R.id.shop_setting));
    assertTrue(((RadioButton) a.findViewById(R.id.paper_shop)).isChecked());
    // The phone starts on the shop's setting; choosing 80 mm stores "80" for the phone alone.
    a.findViewById(R.id.paper_80).performClick();
    assertEquals("80", PrinterPrefs.phonePaper(app));
    a.findViewById(R.id.test).performClick();              // no printer yet: the Bluetooth screen opens
    assertEquals(BluetoothActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

    // With the debug file printer chosen, the test print goes to ReceiptPrinter.FILE_NAME in the
    // app's files; its 42-digit ruler and the 80 mm line show that the phone's choice overrides
    // the shop's 58 mm and 32 characters.
    PrinterPrefs.setDevice(app, PrinterPrefs.FILE_DEVICE, "File printer (debug)");
    a.findViewById(R.id.test).performClick();
    until(() -> text(a, R.id.status).equals("Test receipt printed"));
    String printed = new String(Files.readAllBytes(new File(app.getFilesDir(), ReceiptPrinter.FILE_NAME).toPath()));
    assertTrue(printed, printed.contains("\n123456789012345678901234567890123456789012\n"));
    assertTrue(printed, printed.matches("(?s).*\nPaper +80 mm, 42 characters\nPrinter +File printer \\(debug\\)\n.*"));
    // Amounts over a thousand print with a grouping comma.
    assertTrue(printed, printed.matches("(?s).*\nBill Total +Rs\\. 1,234\\.50\n.*"));
  }

  @Test public void bluetoothScreenChoosesAPairedPrinter() throws Exception {
    BluetoothDevice phone = device("00:11:22:33:44:01", "Pixel", 0x020C), printer = device("00:11:22:33:44:02", "TP-80", 0x0680);
    // The bonded set lists the phone first, yet TP-80 takes the first device row; row 0 of the
    // list is the file printer, as bluetoothScreenStates shows.
    shadowOf(bluetooth()).setBondedDevices(new LinkedHashSet<>(List.of(phone, printer)));
    BluetoothActivity a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    LinearLayout paired = a.findViewById(R.id.paired);
    assertEquals("TP-80", ((TextView) paired.getChildAt(1).findViewById(R.id.title)).getText().toString());
    assertEquals("Pixel", ((TextView) paired.getChildAt(2).findViewById(R.id.title)).getText().toString());
    paired.getChildAt(1).performClick();
    until(() -> text(a, R.id.status).equals("TP-80 selected"));
    assertEquals("00:11:22:33:44:02", PrinterPrefs.deviceAddress(app));
  }

  @Test public void bluetoothScreenStates() {
    // The support flag is static in the shadow, so it is set back to true before the next screen
    // and for later tests.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    BluetoothActivity a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    assertEquals("This phone has no Bluetooth", text(a, R.id.state));
    assertEquals(View.GONE, a.findViewById(R.id.state_action).getVisibility());
    ShadowBluetoothAdapter.setIsBluetoothSupported(true);

    a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    // Bluetooth is supported but no permission has been granted yet, so the screen asks for it.
    assertEquals("Billy needs the nearby devices permission to find and use printers", text(a, R.id.state));
    assertEquals("Allow", text(a, R.id.state_action));

    shadowOf(bluetooth()).setEnabled(false);
    a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    assertEquals("Bluetooth is off", text(a, R.id.state));
    assertEquals("Turn on", text(a, R.id.state_action));

    // With no bonded devices the empty note shows, but row 0, the file printer, is still there and
    // is selected at once.
    bluetooth();
    a = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    assertEquals(View.GONE, a.findViewById(R.id.state_box).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.paired_empty).getVisibility());
    ((LinearLayout) a.findViewById(R.id.paired)).getChildAt(0).performClick();
    assertEquals("File printer (debug) selected", text(a, R.id.status));
    assertEquals(PrinterPrefs.FILE_DEVICE, PrinterPrefs.deviceAddress(app));
  }

  private String print(List<Receipt.Row> rows, PrinterPrefs.Settings s) throws Exception {
    // The callback stores "ok" or the error text; until runs the main looper while it waits, so a
    // callback posted there can run.
    String[] result = new String[1];
    ReceiptPrinter.print(app, rows, s, (ok, error) -> result[0] = ok ? "ok" : error);
    until(() -> result[0] != null);
    return result[0];
  }

  @Test public void escPosBytesReachThePrinterAndFailuresAreReported() throws Exception {
    BluetoothDevice printer = device("00:11:22:33:44:02", "TP-80", 0x0680);
    bluetooth();
    PrinterPrefs.setDevice(app, printer.getAddress(), "TP-80");
    // The print's bytes are read back from this socket's output sink.
    BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(ReceiptPrinter.SPP);
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    PrinterPrefs.Settings s = new PrinterPrefs.Settings();
    s.cols = 4; s.feed = 2; s.cut = true;
    // With cols 4 and feed 2, the rule prints as four dashes and two newlines follow it; the
    // setting bytes before each row's text differ between the styled "Hi" row and the plain rule.
    assertEquals("ok", print(List.of(Receipt.Row.text("Hi").with('c', true, "dwh"), Receipt.Row.rule()), s));
    byte[] got = new byte[sink.available()];
    sink.read(got);
    assertArrayEquals(new byte[]{0x1B, '@',
        0x1B, 'a', 1, 0x1B, 'E', 1, 0x1D, '!', 0x11, 'H', 'i', '\n',
        0x1B, 'a', 0, 0x1B, 'E', 0, 0x1D, '!', 0, '-', '-', '-', '-', '\n',
        '\n', '\n', 0x1D, 'V', 1}, got);

    shadowOf(socket).setConnectException(new IOException("refused"));   // the closed secure socket fails to connect,
    assertEquals("ok", print(List.of(Receipt.Row.text("Hi")), s));     // the insecure one takes over
    shadowOf(ReceiptPrinter.adapter(app)).setEnabled(false);
    // With the adapter off, print reports the error through the callback instead of ok.
    assertEquals("Could not print: Bluetooth is off", print(List.of(Receipt.Row.text("Hi")), s));
  }
}
