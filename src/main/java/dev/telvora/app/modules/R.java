package dev.telvora.app.modules;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int telvora_passkey_provider_enabled = 2131034115;
  }

  public static final class xml {
    private xml() {}

    public static int telvora_autofill_service = 2132017158;

    public static int telvora_credential_provider = 2132017159;
  }
}
