/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: the object output stream. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** An object stream that also writes {@link ConfigurationSerializable} objects such as item stacks. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object object) throws IOException {
        if (!(object instanceof Serializable) && object instanceof ConfigurationSerializable serializable) {
            return new Wrapper(serializable);
        }
        return super.replaceObject(object);
    }
}
