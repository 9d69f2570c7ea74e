/*
 * Shows the printer settings screen: the chosen printer device, a read-only summary of the shop's
 * printer policy, a per-phone paper override and a test print. onCreate wires the buttons, then
 * refreshes the shop policy on a background thread and renders again on the UI thread when it
 * returns. onResume also renders, so a device picked in BluetoothActivity appears on return. All
 * displayed values are read from PrinterPrefs on each render.
 */
package com.norvitra.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * The printer sheet: the chosen device with a Choose button, the business
 * policy summarised read-only, the per-phone paper override, and a test print.
 */
public final class PrinterActivity extends AppCompatActivity {

    /**
     * Set only while render runs, so the paper listener ignores render's own check of the saved
     * value instead of writing it back and calling render again.
     */
    private boolean binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is no shop to read settings for, so the screen closes before
        // inflating its layout.
        if (!Session.signedIn(this)) { finish(); return; }
        setContentView(R.layout.activity_printer);
        Ui.fitSystemBars(this);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.printer_title);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.choose).setOnClickListener(v ->
                startActivity(new Intent(this, BluetoothActivity.class)));
        RadioGroup paper = findViewById(R.id.paper);
        paper.setOnCheckedChangeListener((g, id) -> {
            if (binding) return;   // programmatic check of the saved value
            // The shop option, or any other id, stores "", which makes the effective settings fall
            // back to the shop's paper.
            PrinterPrefs.setPhonePaper(this, id == R.id.paper_58 ? "58"
                    : id == R.id.paper_80 ? "80" : "");
            render();
        });
        findViewById(R.id.test).setOnClickListener(v -> testPrint());
        // Refresh the business policy so the summary is current.
        new Thread(() -> {
            PrinterPrefs.refreshBusiness(this, Shop.oid(Session.org(this)));
            // Skips the render if the user left the screen while the refresh was running.
            runOnUiThread(() -> { if (!isFinishing()) render(); });
        }).start();
    }

    @Override
    protected void onResume() { super.onResume(); render(); }

    private void render() {
        binding = true;
        String addr = PrinterPrefs.deviceAddress(this);
        String name = PrinterPrefs.deviceName(this);
        ((TextView) findViewById(R.id.device)).setText(addr.isEmpty()
                ? getString(R.string.printer_none)
                : (name.isEmpty() ? addr : name));
        ((TextView) findViewById(R.id.choose)).setText(addr.isEmpty()
                ? R.string.printer_choose : R.string.printer_change);

        PrinterPrefs.Settings biz = PrinterPrefs.business(this);
        TextView shop = findViewById(R.id.shop_setting);
        if (!PrinterPrefs.businessSet(this)) {
            shop.setText(R.string.printer_shop_default);
        } else {
            // For example, paper "58" reads "58 mm" and "a4" reads "A4".
            String paper = "a4".equals(biz.paper) ? "A4" : biz.paper + " mm";
            shop.setText(getString(R.string.printer_shop_summary, paper, biz.cols,
                    getString(biz.cut ? R.string.cut_yes : R.string.cut_no)));
        }
        // The note is shown because A4 prints as 80 mm on the phone.
        findViewById(R.id.a4_note).setVisibility(
                "a4".equals(biz.paper) ? View.VISIBLE : View.GONE);

        // This phone's paper override; none selects the shop's setting.
        String over = PrinterPrefs.phonePaper(this);
        RadioGroup paper = findViewById(R.id.paper);
        paper.check("58".equals(over) ? R.id.paper_58
                : "80".equals(over) ? R.id.paper_80 : R.id.paper_shop);
        binding = false;
    }

    private void testPrint() {
        // With no ready printer, the device chooser opens instead of printing.
        if (!ReceiptPrinter.ready(this)) {
            startActivity(new Intent(this, BluetoothActivity.class));
            return;
        }
        JSONObject org = Session.org(this);
        PrinterPrefs.Settings eff = PrinterPrefs.effective(this);
        TextView status = findViewById(R.id.status);
        status.setText("");
        // Disabled until the print callback enables it again, so taps cannot start overlapping
        // test prints.
        findViewById(R.id.test).setEnabled(false);
        ReceiptPrinter.print(this,
                new Receipt().testRows(eff.cols, Shop.name(org), eff.paperMm(),
                        PrinterPrefs.deviceName(this), Shop.currency(org)),
                eff, (ok, error) -> {
                    findViewById(R.id.test).setEnabled(true);
                    status.setText(ok ? getString(R.string.test_printed) : error);
                });
    }
}
