/* Stand-in for Mojang brigadier (not the real library): only the members this mod calls. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
