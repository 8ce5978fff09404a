// Stand-in for React Native's OkHttpClientProvider (react-android is served, but its native
// libraries can't load on this JVM). Written from this app's callers, over the real OkHttp: React
// Native's networking takes its client from [createClient].
package com.facebook.react.modules.network

import android.content.Context
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun create(): OkHttpClient
}

object OkHttpClientProvider {
  private var factory: OkHttpClientFactory? = null

  @JvmStatic
  fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
    this.factory = factory
  }

  /** The client React Native's networking uses: the app's factory's, else the default one. */
  @JvmStatic
  fun createClient(context: Context): OkHttpClient =
    factory?.create() ?: createClientBuilder(context).build()

  @JvmStatic
  fun createClientBuilder(context: Context): OkHttpClient.Builder = OkHttpClient.Builder()
}
