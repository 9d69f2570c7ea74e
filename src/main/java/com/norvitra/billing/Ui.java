package com.norvitra.billing;

import android.app.Activity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Screen helpers. */
public final class Ui {
  private Ui() {}

  /** Keeps the screen's content clear of the status and navigation bars: their insets become padding. */
  public static void fitSystemBars(Activity a) {
    ViewCompat.setOnApplyWindowInsetsListener(a.findViewById(android.R.id.content), (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
  }
}
