/* Stand-in for Fabric's Kit (not served by any registry): the base class of the kits given to
 * Fabric.with, such as Crashlytics. */
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's generic Kit with abstract methods.
 */
public abstract class Kit {
}
