/*
 * Holds the shop's in-memory catalogue: items indexed by id and barcode, bookmarked and recent
 * item ids, customers, a walk-in customer and one warehouse. Each refresh method posts to the API
 * synchronously, writes the result under a key of the LocalDb "cache" table, then swaps it into
 * memory while holding this object's lock. loadCached reads the same keys back, so data is
 * available without the network. search, frequent and byPhone read the collections under the same
 * lock. frequent also ranks items by the local sold table, which markSold updates per bill line.
 */
package com.norvitra.billing;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Items + local sales maths. */
public final class Catalog {

    /**
     * Replaced wholesale by applyItems, which rebuilds byId and byCode from the same list so the
     * three stay consistent.
     */
    public final List<Item> items = new ArrayList<>();
    public final Map<String, Item> byId = new HashMap<>();
    /**
     * Every barcode in an item's bc maps to that item; if two items share a code, the later one in
     * the list wins.
     */
    public final Map<String, Item> byCode = new HashMap<>();
    /**
     * Holds at most RECENT_CAP ids, as applyShort truncates it.
     */
    public final List<String> recent = new ArrayList<>();     // item ids
    public final List<String> bookmarks = new ArrayList<>();
    public final List<Customer> customers = new ArrayList<>();
    /**
     * Starts from the organisation fallback and is replaced by Customer.pickWalk whenever accounts
     * are applied.
     */
    public Customer walk;

    public String whId = "";
    /**
     * Default name used until a warehouse is loaded from the cache or fetched.
     */
    public String whName = "Main Location";

    /**
     * Caps the recent list, the sold-table query in frequent, and the alphabetical fallback there.
     */
    public static final int RECENT_CAP = 25;
    private final Context ctx;
    private final long oid, uid;
    private final JSONObject org;

    public Catalog(Context ctx, JSONObject org, JSONObject user) {
        // The application context is kept so the catalogue does not hold on to an activity.
        this.ctx = ctx.getApplicationContext();
        this.org = org;
        this.oid = Shop.oid(org);
        this.uid = Shop.uid(user);
        this.walk = Customer.walkFallback(org);
    }

    private LocalDb db() { return LocalDb.of(ctx, oid); }

    // ---- local sqlite ----------------------------------------------------

    /** Load whatever was cached last. */
    public synchronized void loadCached() {
        // Each cache key is applied only if present and non-empty; an exception such as malformed
        // JSON stops at that point, leaving keys applied earlier in place.
        try {
            String raw = db().get("cache", "items");
            if (raw != null && !raw.isEmpty()) {
                JSONArray a = new JSONArray(raw);
                List<Item> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) list.add(Item.fromJson(a.getJSONObject(i)));
                applyItems(list);
            }
            String s = db().get("cache", "short");
            if (s != null && !s.isEmpty()) applyShort(new JSONObject(s));
            String acc = db().get("cache", "accounts");
            if (acc != null && !acc.isEmpty()) applyAccounts(new JSONArray(acc));
            String wh = db().get("cache", "warehouse");
            if (wh != null && !wh.isEmpty()) {
                JSONObject w = new JSONObject(wh);
                whId = w.optString("id", "");
                whName = w.optString("name", "Main Location");
            }
        } catch (Exception ignored) {
        }
    }

    // ---- network ---------------------------------------------------------

    /** Pull the full catalogue, synchronously (call from a worker thread). */
    public boolean refreshItems() {
        try {
            // The server is asked for active products without pagination; the same filters are
            // re-checked per row below.
            JSONObject body = new JSONObject()
                    .put("oid", oid).put("uid", uid)
                    .put("itype", "product").put("istatus", "active")
                    .put("nopagination", true);
            // A 60-second timeout, longer than the 15 seconds the other refreshes use, as the
            // whole catalogue comes back in one reply.
            Api.Reply r = Api.post("/api/org/inventory/product/listxy.php", body, 60000);
            Object j = r.json();
            JSONArray rows = null;
            // The reply may be an object with a "data" array or a bare array; anything else leaves
            // rows null.
            if (j instanceof JSONObject) rows = ((JSONObject) j).optJSONArray("data");
            else if (j instanceof JSONArray) rows = (JSONArray) j;
            // On failure neither the cache nor memory is touched, so the previous catalogue stays
            // in use.
            if (!r.ok() || rows == null) return false;

            List<Item> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o == null) continue;
                String type = o.optString("itype", "product"), st = o.optString("status", "active");
                // An empty type or status is accepted; any other value besides product or active
                // skips the row.
                if (!(type.isEmpty() || "product".equals(type))) continue;
                if (!(st.isEmpty() || "active".equals(st))) continue;
                Item item = Item.fromApi(o);
                if (item != null) list.add(item);
            }
            // Case-insensitive name order, which frequent's fallback relies on when it takes the
            // first RECENT_CAP items.
            Collections.sort(list, (a, b) -> a.name.compareToIgnoreCase(b.name));

            JSONArray store = new JSONArray();
            for (Item it : list) store.put(it.toJson());
            // The cache is written before the in-memory swap, outside the lock.
            db().put("cache", "items", store.toString());
            // The lock is held only for the swap, so readers never see the list and the maps half
            // rebuilt.
            synchronized (this) { applyItems(list); }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void refreshShortlist() {
        try {
            Api.Reply r = Api.post("/api/org/inventory/product/shortlistxy.php",
                    new JSONObject().put("oid", oid).put("uid", uid).put("action", "init"), 15000);
            JSONObject d = r.obj();
            // Only a reply whose status is "success" replaces bookmarks and recent; otherwise both
            // are kept.
            if (d == null || !"success".equals(d.optString("status"))) return;
            // Only the id strings are stored, in the same shape that applyShort and loadCached
            // read back.
            JSONObject cache = new JSONObject()
                    .put("bookmarks", ids(d.optJSONArray("bookmarks")))
                    .put("recent", ids(d.optJSONArray("recent")));
            db().put("cache", "short", cache.toString());
            synchronized (this) { applyShort(cache); }
        } catch (Exception ignored) {
        }
    }

    private static JSONArray ids(JSONArray a) {
        JSONArray out = new JSONArray();
        // A null array yields an empty one; entries without an "id" are skipped, and ids become
        // strings, so {"id": 7} gives "7".
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null && p.has("id")) out.put(String.valueOf(p.opt("id")));
        }
        return out;
    }

    public void refreshAccounts() {
        try {
            Api.Reply r = Api.post("/api/org/accounts/list_sales.php",
                    new JSONObject().put("oid", oid), 15000);
            JSONArray rows = r.arr();
            // A reply that is not an array leaves customers and the cache as they were.
            if (rows == null) return;
            db().put("cache", "accounts", rows.toString());
            synchronized (this) { applyAccounts(rows); }
        } catch (Exception ignored) {
        }
    }

    /** Keeps the first warehouse returned. */
    public void refreshWarehouse() {
        try {
            JSONObject body = new JSONObject()
                    .put("warehouse", new JSONObject()).put("oid", oid).put("uid", uid)
                    .put("categories", "buy.sell, sell").put("tnn", "");
            Api.Reply r = Api.post("/api/org/warehouse/listx.php", body, 15000);
            JSONArray rows = r.arr();
            // Only the first returned warehouse is kept; an empty list changes nothing.
            if (rows != null && rows.length() > 0) {
                JSONObject w = rows.getJSONObject(0);
                JSONObject cache = new JSONObject()
                        .put("id", String.valueOf(w.opt("id")))
                        .put("name", w.optString("name", "Main Location"));
                db().put("cache", "warehouse", cache.toString());
                // Both fields change under the lock so readers never pair a new id with an old
                // name.
                synchronized (this) { whId = cache.optString("id"); whName = cache.optString("name"); }
            }
        } catch (Exception ignored) {
        }
    }

    private void applyItems(List<Item> list) {
        items.clear(); byId.clear(); byCode.clear();
        items.addAll(list);
        for (Item it : list) {
            byId.put(it.id, it);
            for (String code : it.bc) byCode.put(code, it);
        }
    }

    private void applyShort(JSONObject d) {
        bookmarks.clear(); recent.clear();
        JSONArray b = d.optJSONArray("bookmarks");
        for (int i = 0; b != null && i < b.length(); i++) bookmarks.add(b.optString(i));
        JSONArray r = d.optJSONArray("recent");
        // Recent ids stop at RECENT_CAP, so 40 server ids keep the first 25; bookmarks are not
        // capped.
        for (int i = 0; r != null && i < r.length() && recent.size() < RECENT_CAP; i++) {
            recent.add(r.optString(i));
        }
    }

    private void applyAccounts(JSONArray rows) {
        customers.clear();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            Customer c = o == null ? null : Customer.fromApi(o);
            // Walk-in accounts are left out of customers; walk is chosen separately from all rows.
            if (c != null && !c.walk) customers.add(c);
        }
        walk = Customer.pickWalk(rows, org);
    }

    // ---- queries ---------------------------------------------------------

    public synchronized Customer byPhone(String phone) {
        // Returns the first customer whose phone matches by Customer.samePhone, or null if none
        // does.
        for (Customer c : customers) if (Customer.samePhone(c.phone, phone)) return c;
        return null;
    }

    /** Every whitespace-separated token must appear, case-insensitively. */
    public synchronized List<Item> search(String q) {
        List<Item> out = new ArrayList<>();
        String qq = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        // A null or blank query returns an empty list rather than every item.
        if (qq.isEmpty()) return out;
        // Exact barcode match goes first.
        Item code = byCode.get(q.trim());
        if (code != null) out.add(code);
        String[] toks = qq.split("\\s+");
        for (Item it : items) {
            // The barcode hit is already first, so it is skipped here to avoid a duplicate.
            if (it == code) continue;
            boolean all = true;
            // Every token must be a substring of the item's hay; "red cup" matches only items
            // containing both "red" and "cup".
            for (String t : toks) if (!it.hay.contains(t)) { all = false; break; }
            if (all) {
                out.add(it);
                // Results stop at 200, the barcode hit included.
                if (out.size() >= 200) break;
            }
        }
        return out;
    }

    /** Local sales frequency, then bookmarks, then recent, for the quick grid. */
    public synchronized List<Item> frequent() {
        // Insertion order keeps the ranking, and the id keys stop an item appearing twice across
        // the three sources.
        LinkedHashMap<String, Item> out = new LinkedHashMap<>();
        // Most-sold first, ties broken by latest sale; ids no longer in byId are skipped, and
        // try-with-resources closes the cursor.
        try (Cursor c = db().getReadableDatabase().rawQuery(
                "SELECT item_id FROM sold ORDER BY qty DESC, last_at DESC LIMIT " + RECENT_CAP,
                null)) {
            while (c.moveToNext()) {
                Item it = byId.get(c.getString(0));
                if (it != null) out.put(it.id, it);
            }
        }
        for (String id : bookmarks) {
            Item it = byId.get(id);
            if (it != null && !out.containsKey(id)) out.put(id, it);
        }
        for (String id : recent) {
            Item it = byId.get(id);
            if (it != null && !out.containsKey(id)) out.put(id, it);
        }
        // With no sales, bookmarks or recent ids, the first RECENT_CAP items in name order fill
        // the grid.
        if (out.isEmpty()) {
            for (int i = 0; i < items.size() && i < RECENT_CAP; i++)
                out.put(items.get(i).id, items.get(i));
        }
        // The total is not capped: up to 25 sold items, all bookmarks and up to 25 recent ids can
        // add up past RECENT_CAP.
        return new ArrayList<>(out.values());
    }

    public void markSold(List<Bill.Line> lines) {
        // One timestamp is shared by every line of the bill.
        long now = System.currentTimeMillis();
        for (Bill.Line l : lines) {
            // The insert creates a zero row only for an unseen item, so the update below always
            // has a row; a first sale of qty 2 ends as qty 2, and the same item on two lines is
            // added twice.
            db().getWritableDatabase().execSQL(
                    "INSERT OR IGNORE INTO sold (item_id, qty, last_at) VALUES (?, 0, ?)",
                    new Object[]{l.it.id, now});
            db().getWritableDatabase().execSQL(
                    "UPDATE sold SET qty = qty + ?, last_at = ? WHERE item_id = ?",
                    new Object[]{l.qty, now, l.it.id});
        }
    }
}
