// Autolinking output: the Expo packages and native modules of this app.
package expo.modules;

import dev.telvora.app.modules.TelvoraAutofillModule;
import dev.telvora.app.modules.TelvoraClipboardModule;
import dev.telvora.app.modules.TelvoraDeviceKeyModule;
import dev.telvora.app.modules.TelvoraDeviceModule;
import dev.telvora.app.modules.TelvoraNativePackage;
import dev.telvora.app.modules.TelvoraPasskeyModule;
import dev.telvora.app.modules.TelvoraPasskeyProviderModule;
import dev.telvora.app.modules.TelvoraShareModule;
import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

public class ExpoModulesPackageList {
  /**
   * Arrays.asList returns a fixed-size list backed by a new array on each call, so adding to it
   * throws UnsupportedOperationException. The one package here is registered apart from the module
   * classes listed below.
   */
  public static List<Package> getPackageList() {
    return Arrays.<Package>asList(
      new TelvoraNativePackage()
    );
  }

  /**
   * The list holds the module classes themselves, not instances of them. It is fixed-size, like
   * the package list above.
   */
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(
      TelvoraAutofillModule.class,
      TelvoraClipboardModule.class,
      TelvoraDeviceKeyModule.class,
      TelvoraDeviceModule.class,
      TelvoraPasskeyModule.class,
      TelvoraPasskeyProviderModule.class,
      TelvoraShareModule.class
    );
  }
}
