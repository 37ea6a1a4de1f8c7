package com.quanonia.shared_module;

public final class R {
  private R() {}
}
