package expo.modules.apkinstaller;

public final class R {
  private R() {}
}
