package uts.sdk.modules.goliveUtsFloatWindow;

public final class R {
  private R() {}
}
