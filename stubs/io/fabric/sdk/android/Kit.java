/* Stand-in for Fabric (io.fabric.sdk.android): base type of the kits Fabric.with holds. */
package io.fabric.sdk.android;

public abstract class Kit {
}
