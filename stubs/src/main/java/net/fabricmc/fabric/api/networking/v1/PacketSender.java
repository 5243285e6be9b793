// Stand-in for Fabric API's PacketSender (only passed to JOIN listeners; the mod sends through ClientPlayNetworking).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
