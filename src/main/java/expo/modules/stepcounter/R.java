package expo.modules.stepcounter;

public final class R {
  private R() {}
}
