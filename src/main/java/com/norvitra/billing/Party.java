package com.norvitra.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves the cashier's PARTY section of a bill to a customer account:
 *  - list_sales unavailable   ⇒ throw;
 *  - ledger locked to a connected business ⇒ the walk-in account, with the
 *    reason stored in the local meta table.
 */
public final class Party {

    public static final String KEY = "party";
    private static final String TAG = "BillyParty";

    private Party() {}

    /** Thrown when the customer's ledger belongs to a connected business. */
    public static final class LockedException extends Exception {
        public LockedException(String message) { super(message); }
    }

    /**
     * Resolve the party and rewrite the body in place.
     *
     * @throws Exception when list_sales is unavailable or the account create fails
     */
    public static JSONObject resolve(Context ctx, long oid, String clientRef,
                                     JSONObject body) throws Exception {
        JSONObject party = body.optJSONObject(KEY);
        if (party == null) return body;       // no PARTY section, untouched
        JSONObject org = Session.org(ctx);
        // The account list is fetched before any lookup, so a list_sales failure throws before the
        // body is changed. Each fetch also refreshes the local accounts cache.
        JSONArray accounts = accounts(ctx, oid);
        Customer c;
        if (party.optBoolean("walk", false))
            c = Customer.pickWalk(accounts, org);
        else {
            String phone = Text.digits(party.optString("phone", ""));
            // The phone is reduced to digits first. If nothing is left, there is no lookup and no
            // create, so c stays null and only the PARTY section is dropped.
            c = phone.isEmpty() ? null : Customer.byPhone(accounts, phone);
            if (c == null && !phone.isEmpty()) {
                try {
                    c = create(ctx, oid, phone, party.optString("dn", ""));
                } catch (LockedException e) {
                    // Belongs to a connected business: file the bill to the
                    // walk-in account and record why.
                    Log.e(TAG, "Customer " + phone + " not created: " + e.getMessage()
                            + "; the bill goes to Misc Sales");
                    LocalDb.of(ctx, oid).put(
                            "meta", "party_error", phone + ": " + e.getMessage());
                    c = Customer.pickWalk(accounts, org);
                }
                // Any other create failure throws.
            }
        }
        if (c == null) {
            // No customer found: drop the PARTY section and leave the bill as it is.
            body.remove(KEY);
            return body;
        }
        apply(body, party.optString("name", ""), c);
        // Every path past the null check removes PARTY, so a resolved body never carries it
        // forward.
        body.remove(KEY);
        // Walk-in accounts never touch the stored receipt's buyer name.
        if (!c.walk) renameBuyer(ctx, oid, clientRef, c.dn);
        return body;
    }

    private static JSONArray accounts(Context ctx, long oid) throws Exception {
        Api.Reply r = Api.post("/api/org/accounts/list_sales.php",
                new JSONObject().put("oid", oid), 20000);
        JSONArray rows = r.arr();
        if (!r.ok() || rows == null)
            throw new IOException("HTTP " + r.code + " on list_sales");
        LocalDb.of(ctx, oid).put("cache", "accounts", rows.toString());
        return rows;
    }

    private static Customer create(Context ctx, long oid, String phone, String dn)
            throws Exception {
        Customer c = Customer.forPhone(phone,
                dn == null || dn.equals(phone) || dn.startsWith("Customer ") ? "" : dn);
        String by = Session.user(ctx).optString("login_id", "");
        // With no login id, a fixed label stands in as creator and alterer.
        if (by.isEmpty()) by = "Billy POS";
        JSONObject acc = new JSONObject().put("name", c.name).put("display_name", c.dn)
                .put("phone", phone).put("parent_name", "Sundry Debtors")
                .put("create_only", true).put("created_by", by).put("altered_by", by);
        Api.Reply r = Api.post("/api/org/accounts/create.php",
                new JSONObject().put("oid", oid).put("acc", acc).toString(), 20000);
        JSONObject o = r.obj();
        if (r.code == 200 && o != null) {
            // The server may answer with a different name; the code follows it.
            String name = o.optString("name", "");
            if (!name.isEmpty() && !name.equals(c.name)) {
                c.name = name;
                String code = o.optString("code", "");
                // When the server renames the account but sends no code, the code is derived from
                // the new name.
                c.code = code.isEmpty() ? BillMath.hashName(name) : code;
            }
            Object id = o.opt("id");
            // A missing or JSON null id leaves the id empty.
            c.id = id == null || id == JSONObject.NULL ? "" : String.valueOf(id);
            return c;
        }
        // HTTP 409 (conflict) returns the locally built customer, with no id set here.
        if (r.code == 409) return c;
        // Anything but 403 or a "locked" status: transient failures throw,
        // the rest keep the local ledger name.
        if (r.code != 403 && (o == null || !"locked".equals(o.optString("status", "")))) {
            // Code 0 and gateway errors (502/503/504) throw, so the bill is not resolved. Any
            // other status keeps the local ledger name.
            if (r.code == 0 || r.code == 502 || r.code == 503 || r.code == 504)
                throw new IOException("HTTP " + r.code + " on account create");
            Log.w(TAG, "Account create answered HTTP " + r.code + "; the bill keeps the ledger name " + c.name);
            return c;
        }
        // Locked: use the connected business's ledger id when the server gives one.
        long lid = o == null ? 0 : o.optLong("id", 0);
        if (lid <= 0)
            throw new LockedException("the ledger " + c.name + " belongs to a connected business");
        Log.i(TAG, "Customer " + phone + " matches connected-business ledger " + lid
                + "; the bill uses that ledger");
        c.id = String.valueOf(lid);
        return c;
    }

    private static void apply(JSONObject body, String was, Customer c) throws Exception {
        JSONObject tr = body.optJSONObject("tr");
        if (tr == null) return;
        // With no cashier name, the current ledger_name is the one replaced in the lines. For
        // example, "Misc Sales" there makes every "Misc Sales" line take the new name and code.
        String old = was.isEmpty() ? tr.optString("ledger_name", "") : was;
        tr.put("ledger_name", c.name);
        tr.put("ledger_code", c.code);
        JSONArray lts = tr.optJSONArray("lts");
        for (int i = 0; lts != null && i < lts.length(); i++) {
            JSONObject l = lts.optJSONObject(i);
            // Only lines naming the old ledger are rewritten; all other lines keep their ledgers.
            if (l != null && old.equals(l.optString("ledger_name", ""))) {
                l.put("ledger_name", c.name);
                l.put("ledger_code", c.code);
            }
        }
        // Walk-in parties and parties without an address leave the address attributes untouched.
        if (c.walk || c.address == null || c.address.isEmpty()) return;
        // A named party's address fills the bill-to and ship-to address attributes.
        JSONArray attrs = tr.optJSONArray("attrs");
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            JSONObject a = attrs.optJSONObject(i);
            String n = a == null ? "" : a.optString("name", "");
            if ("billto_address".equals(n) || "shipto_address".equals(n))
                a.put("value", c.address);
        }
    }

    /**
     * Keep the stored receipt's buyer display name in step with the resolved
     * customer.
     */
    private static void renameBuyer(Context ctx, long oid, String clientRef, String dn) {
        LocalDb ldb = LocalDb.of(ctx, oid);
        try (Cursor cur = ldb.getReadableDatabase().rawQuery(
                "SELECT si FROM receipt WHERE client_ref = ?", new String[]{clientRef})) {
            // Only the first receipt row for this client_ref is read and rewritten.
            if (!cur.moveToFirst()) return;
            JSONObject si = new JSONObject(cur.getString(0));
            JSONObject buyer = si.optJSONObject("buyer");
            // No buyer object, or the name already matches: no write.
            if (buyer == null || dn.equals(buyer.optString("display_name", ""))) return;
            buyer.put("display_name", dn);
            ContentValues rv = new ContentValues();
            rv.put("si", si.toString());
            ldb.getWritableDatabase().update("receipt", rv,
                    "client_ref = ?", new String[]{clientRef});
        } catch (Exception e) { /* cosmetic: the ledger name is what matters */ }
    }
}
