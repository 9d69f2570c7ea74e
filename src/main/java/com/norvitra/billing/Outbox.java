package com.norvitra.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONObject;

/** Saved bills wait here until {@link OutboxWorker} has published them to the server. */
public final class Outbox {
  private Outbox() {}

  /** Saves the bill under its local number (written into the si as "number"), queues its body, kicks. */
  public static String add(Context ctx, long oid, String clientRef, String kind, String path, String body,
                           JSONObject si, JSONObject extra) throws Exception {
    LocalDb ldb = LocalDb.of(ctx, oid);
    SQLiteDatabase db = ldb.getWritableDatabase();
    String number;
    db.beginTransaction();
    try {
      number = String.valueOf((long) Num.num(ldb.get("meta", "bill_no")) + 1);
      ldb.put("meta", "bill_no", number);
      si.put("number", number);
      ContentValues r = new ContentValues();
      r.put("client_ref", clientRef); r.put("number", number);
      r.put("si", si.toString()); r.put("extra", extra == null ? "{}" : extra.toString());
      db.insertOrThrow("receipt", null, r);
      ContentValues o = new ContentValues();
      o.put("client_ref", clientRef); o.put("kind", kind); o.put("path", path); o.put("body", body);
      db.insertOrThrow("outbox", null, o);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    kick(ctx, oid);
    return number;
  }

  /** Runs the outbox worker of this business once the network is connected. */
  public static void kick(Context ctx, long oid) {
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(OutboxWorker.class)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
    WorkManager.getInstance(ctx).enqueueUniqueWork("outbox-" + oid, ExistingWorkPolicy.APPEND_OR_REPLACE, work);
  }

  /**
   * Publishes the pending rows, oldest first. A 2xx marks a row sent and another 4xx failed; no answer,
   * a 5xx or a failed party resolution stops the drain. True when nothing is left pending.
   */
  public static boolean drain(Context ctx, long oid) {
    SQLiteDatabase db = LocalDb.of(ctx, oid).getWritableDatabase();
    while (true) {
      long id;
      String clientRef, path, body;
      try (Cursor c = db.rawQuery("SELECT id, client_ref, path, body FROM outbox WHERE state = 'pending'"
          + " ORDER BY id LIMIT 1", null)) {
        if (!c.moveToFirst()) return true;
        id = c.getLong(0); clientRef = c.getString(1); path = c.getString(2); body = c.getString(3);
      }
      Api.Reply r;
      try {
        r = Api.post(path, Party.resolve(ctx, oid, clientRef, new JSONObject(body)), 30000);
      } catch (Exception e) {
        return false;
      }
      if (r.code == 0 || r.code >= 500) return false;
      ContentValues v = new ContentValues();
      v.put("state", r.ok() ? "sent" : "failed");
      v.put("answer", r.text);
      db.update("outbox", v, "id = ?", new String[]{String.valueOf(id)});
    }
  }
}
