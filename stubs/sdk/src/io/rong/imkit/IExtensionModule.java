/*
 * Stand-in for the Rong IM kit's input-bar extension module type (not the real SDK).
 * A marker for modules registered with RongExtensionManager; the stand-in chat screen has a
 * plain text input only, so modules add nothing to it.
 */
package io.rong.imkit;

public interface IExtensionModule {
}
