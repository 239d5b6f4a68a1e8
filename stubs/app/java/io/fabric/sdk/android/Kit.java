// Stand-in for the Fabric SDK, which no registry serves: the base of the kits handed to
// Fabric.with. It carries nothing; Fabric only logs which kits it was given.
package io.fabric.sdk.android;

public abstract class Kit {
}
