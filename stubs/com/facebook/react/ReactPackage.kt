// Stand-in for React Native's ReactPackage (react-android is served, but its native libraries can't
// load on this JVM). Written from this app's callers: what autolinking lists in PackageList.
package com.facebook.react

/**
 * Empty here; React Native's ReactPackage declares createNativeModules and createViewManagers.
 */
interface ReactPackage
