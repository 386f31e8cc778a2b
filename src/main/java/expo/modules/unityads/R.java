package expo.modules.unityads;

public final class R {
  private R() {}
}
