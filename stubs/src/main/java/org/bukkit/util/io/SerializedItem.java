// Stand-in for the Paper API: how the Bukkit object streams carry an ItemStack (its serializeAsBytes form, empty for air).
package org.bukkit.util.io;

import java.io.Serializable;

record SerializedItem(byte[] bytes) implements Serializable {
}
