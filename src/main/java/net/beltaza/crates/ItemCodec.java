/*
 * Turns an item stack into a Base64 string of Bukkit's object stream and back. When decoding, data
 * that Bukkit's stream cannot read is passed to Paper's byte reader, which is found by reflection
 * if the server has one.
 */
package net.beltaza.crates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

final class ItemCodec {

  private ItemCodec() {
  }

  /**
   * Failures are thrown as IllegalStateException naming the item type rather than returned as
   * null.
   */
  static String encode(ItemStack item) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(buffer)) {
      out.writeObject(item);
    } catch (Exception e) {
      throw new IllegalStateException(
          "Gegenstand liess sich nicht speichern: " + item.getType(), e);
    }
    return Base64.getEncoder().encodeToString(buffer.toByteArray());
  }

  /**
   * Returns null for null or empty input, for text that is not valid Base64, and when neither
   * reader yields an item stack.
   */
  static ItemStack decode(String blob) {
    if (blob == null || blob.isEmpty()) {
      return null;
    }
    byte[] data;
    try {
      data = Base64.getDecoder().decode(blob);
    } catch (IllegalArgumentException e) {
      return null;
    }
    try (ByteArrayInputStream in = new ByteArrayInputStream(data);
         BukkitObjectInputStream stream = new BukkitObjectInputStream(in)) {
      Object object = stream.readObject();
      if (object instanceof ItemStack restored) {
        return restored;
      }
    } catch (Exception e) {
      // not in Bukkit's format, try Paper's byte format below
    }
    return paper(data);
  }

  /**
   * Looked up once when the class loads. It is null on servers without deserializeBytes, and then
   * paper returns null.
   */
  private static final Method PAPER_LESER = suchePaperLeser();

  private static Method suchePaperLeser() {
    try {
      return ItemStack.class.getMethod("deserializeBytes", byte[].class);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  private static ItemStack paper(byte[] data) {
    if (PAPER_LESER == null) {
      return null;
    }
    try {
      Object read = PAPER_LESER.invoke(null, (Object) data);
      return read instanceof ItemStack restored ? restored : null;
    } catch (ReflectiveOperationException | RuntimeException e) {
      Bukkit.getLogger().warning(
          "[SKCrates] Ein Eintrag im alten Paper-Format liess sich nicht lesen: " + e);
      return null;
    }
  }
}
