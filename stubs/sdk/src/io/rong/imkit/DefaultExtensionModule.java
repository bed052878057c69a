/*
 * Stand-in for the Rong IM kit's default input-bar extension module (not the real SDK).
 * Registered in RongExtensionManager from the start so an app can swap it for its own module.
 */
package io.rong.imkit;

public class DefaultExtensionModule implements IExtensionModule {
}
