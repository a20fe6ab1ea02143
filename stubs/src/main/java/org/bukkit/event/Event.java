// Stand-in for the Paper API: the base of every event; handlers of a supertype also receive it.
package org.bukkit.event;

public abstract class Event {
}
