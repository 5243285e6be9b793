// Stand-in for Minecraft's ClientPlayNetworkHandler (only handed to the connection events).
package net.minecraft;

public class class_634 {
    /** playerListEntries: the server's tab list, by player UUID (the game adds players here). */
    public final java.util.Map<java.util.UUID, class_640> field_3693 = new java.util.concurrent.ConcurrentHashMap<>();

    /** getPlayerListEntry(uuid) */
    public class_640 method_2871(java.util.UUID uuid) {
        return field_3693.get(uuid);
    }

    /** sendChatMessage(message): Fabric's send-message events fire, then it is printed as it reaches the server. */
    public void method_45729(String message) {
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(message);
        standin.Out.line("server " + message);
    }

    /** sendChatCommand(command): sent (printed as {@code server /<command>}) unless a Fabric listener stops it. */
    public void method_45730(String command) {
        if (!net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.ALLOW_COMMAND.invoker()
                .allowSendCommandMessage(command)) {
            net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND_CANCELED.invoker()
                    .onSendCommandMessageCanceled(command);
            return;
        }
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        standin.Out.line("server /" + command);
    }
}
