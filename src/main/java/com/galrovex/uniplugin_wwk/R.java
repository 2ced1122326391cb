package com.galrovex.uniplugin_wwk;

public final class R {
  private R() {}
}
