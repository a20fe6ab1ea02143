// Stand-in for the Paper API: what a command executor is told it runs.
package org.bukkit.command;

public abstract class Command {
}
