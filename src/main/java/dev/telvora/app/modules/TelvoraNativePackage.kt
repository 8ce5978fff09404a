/*
 * Registers an application lifecycle listener that, when the application is created, installs a
 * factory for React Native's OkHttp clients. Each client that this factory builds starts from
 * React Native's default builder and adds only a 4-second connect timeout. Clients created before
 * onCreate runs do not come from this factory.
 */
package dev.telvora.app.modules

import android.app.Application
import android.content.Context
import com.facebook.react.modules.network.OkHttpClientProvider
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import java.util.concurrent.TimeUnit

class TelvoraNativePackage : Package {
  // Connect timeout, in seconds, for the OkHttp clients React Native creates.
  private companion object {
    const val CONNECT_TIMEOUT_SECONDS = 4L
  }

  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = listOf(object : ApplicationLifecycleListener {
    override fun onCreate(application: Application) {
      OkHttpClientProvider.setOkHttpClientFactory {
        OkHttpClientProvider.createClientBuilder(application)
          .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
          .build()
      }
    }
  })
}
