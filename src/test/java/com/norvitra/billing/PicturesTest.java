/*
 * Checks that Pictures.show loads an item's picture from the server into an ImageView and shows a
 * fallback view until it arrives. The picture is kept in memory and in a file cache under the
 * app's cache directory, and a cached file that cannot be decoded is replaced.
 */
package com.norvitra.billing;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real decoding: an unreadable file has no size
public class PicturesTest extends Host {

  private Item item(String id) {
    Catalog cat = new Catalog(app, server.business(), server.user());
    cat.refreshItems();
    return cat.byId.get(id);
  }

  @Test public void pictureIsDownloadedOnceAndShown() throws Exception {
    Item rice = item("1001");
    ImageView picture = new ImageView(app);
    View fallback = new View(app);
    // The fallback is visible at once while the download runs; the server draws every picture at
    // 640 × 480.
    Pictures.show(rice, picture, fallback, 8);
    assertEquals(View.VISIBLE, fallback.getVisibility());
    until(() -> picture.getDrawable() != null);
    assertEquals(640, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    assertEquals(View.INVISIBLE, fallback.getVisibility());

    ImageView again = new ImageView(app);
    // The request count of 1 shows that the second show did not download again.
    Pictures.show(rice, again, new View(app), 8);       // from memory, at once
    assertEquals(View.VISIBLE, again.getVisibility());
    assertEquals(1, server.pictureRequests());
  }

  @Test public void placeholdersShowTheFallbackAndABrokenCacheHeals() throws Exception {
    for (String id : new String[]{"1003", "1004"}) {     // no picture, and the placeholder
      ImageView picture = new ImageView(app);
      View fallback = new View(app);
      Pictures.show(item(id), picture, fallback, 8);
      assertEquals(View.GONE, picture.getVisibility());
      assertEquals(View.VISIBLE, fallback.getVisibility());
    }
    Item dal = item("1002");
    // The cache file is named by the SHA-1 of the item's full field; filling it with text that
    // does not decode makes show delete it without asking the server.
    File cached = new File(app.getCacheDir(), "pictures/" + BillMath.sha1(dal.full));
    cached.getParentFile().mkdirs();
    Files.write(cached.toPath(), "not a picture".getBytes());
    ImageView picture = new ImageView(app);
    Pictures.show(dal, picture, new View(app), 8);
    until(() -> !cached.exists());
    assertNull(picture.getDrawable());
    assertEquals(0, server.pictureRequests());
    // With the broken file gone, the next show downloads once and writes a new file.
    Pictures.show(dal, picture, new View(app), 8);
    until(() -> picture.getDrawable() != null);
    assertEquals(1, server.pictureRequests());
    assertFalse(cached.length() == 0);
  }
}
