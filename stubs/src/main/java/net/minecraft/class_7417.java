// Stand-in for Minecraft's TextContent.
package net.minecraft;

public interface class_7417 {
    /** The content as plain text. */
    String getString();

    /** Stand-in for PlainTextContent.Literal. */
    record Literal(String text) implements class_7417 {
        @Override
        public String getString() { return text; }
    }
}
