// Stand-in for Fabric's kit type (Fabric is not served by any registry).
package io.fabric.sdk.android;

/**
 * Not generic and declares no abstract methods, unlike Fabric's Kit.
 */
public abstract class Kit {
}
