package com.syrorio.utils.nativeutils;

/**
 * A group of calls into the native library for one platform or purpose. Plugins are only handed
 * out while the library is loaded.
 */
public abstract class NativePlugin {
}
