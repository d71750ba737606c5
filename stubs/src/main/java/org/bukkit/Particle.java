/* Stand-in for the Bukkit API (org.bukkit), written for SKCrates: particle types. */
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** The particle types, each with the class of the extra data a spawn must be handed ({@code Void} for none). */
public enum Particle {
    POOF, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, BUBBLE, SPLASH, FISHING, CRIT, HEART, ENCHANTED_HIT,
    SMOKE, LARGE_SMOKE, EFFECT(Spell.class), INSTANT_EFFECT(Spell.class), ENTITY_EFFECT(Color.class),
    WITCH, DRIPPING_WATER, DRIPPING_LAVA, ANGRY_VILLAGER, HAPPY_VILLAGER, MYCELIUM, NOTE, PORTAL,
    ENCHANT, FLAME, LAVA, CLOUD, DUST(DustOptions.class), ITEM(ItemStack.class), BLOCK(BlockData.class),
    RAIN, ELDER_GUARDIAN, DRAGON_BREATH(Float.class), END_ROD, DAMAGE_INDICATOR, SWEEP_ATTACK,
    FALLING_DUST(BlockData.class), TOTEM_OF_UNDYING, SQUID_INK, BUBBLE_POP, NAUTILUS, DOLPHIN, SNEEZE,
    CAMPFIRE_COSY_SMOKE, CAMPFIRE_SIGNAL_SMOKE, COMPOSTER, FLASH(Color.class), DRIPPING_HONEY,
    FALLING_HONEY, SOUL_FIRE_FLAME, ASH, CRIMSON_SPORE, WARPED_SPORE, SOUL, REVERSE_PORTAL, WHITE_ASH,
    DUST_COLOR_TRANSITION(DustTransition.class), SPORE_BLOSSOM_AIR, SMALL_FLAME, SNOWFLAKE, GLOW,
    WAX_ON, WAX_OFF, ELECTRIC_SPARK, SCRAPE, SONIC_BOOM, SCULK_SOUL, SCULK_CHARGE(Float.class),
    SCULK_CHARGE_POP, SHRIEK(Integer.class), CHERRY_LEAVES, EGG_CRACK, DUST_PLUME, WHITE_SMOKE, GUST,
    TRIAL_SPAWNER_DETECTION, TRIAL_SPAWNER_DETECTION_OMINOUS, VAULT_CONNECTION, DUST_PILLAR(BlockData.class),
    OMINOUS_SPAWNING, RAID_OMEN, TRIAL_OMEN, BLOCK_MARKER(BlockData.class), TRAIL(Trail.class),
    FIREFLY, TINTED_LEAVES(Color.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    /** Data of {@link #DUST}: colour and size, which only a client draws, so they are not kept. */
    public static class DustOptions {

        public DustOptions(Color color, float size) {
        }
    }

    /** Data of {@link #DUST_COLOR_TRANSITION}: a dust fading from one colour to another. */
    public static class DustTransition extends DustOptions {

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
        }
    }

    /** Data of the potion effect particles: colour and power, which only a client draws, so they are not kept. */
    public static class Spell {

        public Spell(Color color, float power) {
        }
    }

    /** Data of {@link #TRAIL}. */
    public static class Trail {
    }
}
