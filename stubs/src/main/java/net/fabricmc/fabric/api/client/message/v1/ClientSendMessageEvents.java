// Stand-in for Fabric API's ClientSendMessageEvents.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Chat and command send events, lacking Fabric API's ALLOW_CHAT, MODIFY_CHAT and MODIFY_COMMAND;
 * ALLOW_COMMAND stops at the first listener returning false, as in Fabric.
 */
public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    /** A command (without the slash) is about to be sent; false from any listener stops it. */
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(ls -> command -> {
        for (AllowCommand l : ls) if (!l.allowSendCommandMessage(command)) return false;
        return true;
    });

    public static final Event<Command> COMMAND = new Event<>(ls -> command -> {
        for (Command l : ls) l.onSendCommandMessage(command);
    });

    public static final Event<CommandCanceled> COMMAND_CANCELED = new Event<>(ls -> command -> {
        for (CommandCanceled l : ls) l.onSendCommandMessageCanceled(command);
    });

    public static final Event<Chat> CHAT = new Event<>(ls -> message -> {
        for (Chat l : ls) l.onSendChatMessage(message);
    });

    public static final Event<ChatCanceled> CHAT_CANCELED = new Event<>(ls -> message -> {
        for (ChatCanceled l : ls) l.onSendChatMessageCanceled(message);
    });

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }

    @FunctionalInterface
    public interface CommandCanceled {
        void onSendCommandMessageCanceled(String command);
    }

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface ChatCanceled {
        void onSendChatMessageCanceled(String message);
    }
}
