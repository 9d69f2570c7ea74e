/*
 * Opens one SQLite file per business id, named "billy-" plus the id plus ".db", and keeps one
 * helper per id in a static map so every caller shares it. The first open creates five tables; get
 * and put give key-value access to cache and meta, while callers write the other tables through
 * getWritableDatabase.
 */
package com.norvitra.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/** The phone's database for one business: caches, meta, local sales, saved receipts and the outbox. */
public final class LocalDb extends SQLiteOpenHelper {

  /**
   * Keyed by business id and touched only inside the synchronized of().
   */
  private static final Map<Long, LocalDb> OPEN = new HashMap<>();
  private final Context app;

  private LocalDb(Context app, long oid) {
    super(app, "billy-" + oid + ".db", null, 1);
    this.app = app;
  }

  public static synchronized LocalDb of(Context ctx, long oid) {
    Context app = ctx.getApplicationContext();
    LocalDb db = OPEN.get(oid);
    // A helper made for a different application context is replaced, not reused.
    if (db == null || db.app != app) OPEN.put(oid, db = new LocalDb(app, oid));
    return db;
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE cache (k TEXT PRIMARY KEY, v TEXT)");
    db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT)");
    db.execSQL("CREATE TABLE sold (item_id TEXT PRIMARY KEY, qty REAL NOT NULL, last_at INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE receipt (client_ref TEXT PRIMARY KEY, number TEXT, si TEXT, extra TEXT)");
    db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, client_ref TEXT, kind TEXT,"
        + " path TEXT, body TEXT, state TEXT NOT NULL DEFAULT 'pending', answer TEXT)");
  }

  /**
   * With the version fixed at 1 there is no upgrade step.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

  /** The value under key in a key-value table (cache, meta); null when absent. */
  public String get(String table, String key) {
    // The table name is joined into the SQL, so it must be a key-value table; only the key is
    // bound.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM " + table + " WHERE k = ?", new String[]{key})) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  public void put(String table, String key, String value) {
    ContentValues v = new ContentValues();
    v.put("k", key);
    v.put("v", value);
    // CONFLICT_REPLACE makes this an upsert: a second put under the same key overwrites the first.
    getWritableDatabase().insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
