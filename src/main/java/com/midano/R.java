package com.midano;

public final class R {
  private R() {}
}
