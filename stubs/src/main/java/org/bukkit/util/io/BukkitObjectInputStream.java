/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: the object input stream. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads what {@link BukkitObjectOutputStream} wrote, item stacks included. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object object) throws IOException {
        return object instanceof Wrapper wrapper ? wrapper.unwrap() : super.resolveObject(object);
    }
}
