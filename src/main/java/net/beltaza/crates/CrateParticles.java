package net.beltaza.crates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CrateParticles {

	public enum Shape {
		RING, SPIRAL, HELIX, CLOUD, HALO;

		/**
		 * Blank means the default ring. An unknown name gives null rather than a default, so the
		 * caller can warn before falling back.
		 */
		static Shape parse(String raw) {
			if (raw == null || raw.isBlank()) return RING;
			try {
				return valueOf(raw.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException unknown) {
				return null;
			}
		}

		/**
		 * Wraps both ways over the declared order: RING.step(-1) is HALO and HALO.step(1) is RING.
		 */
		public Shape step(int by) {
			Shape[] all = values();
			return all[Math.floorMod(ordinal() + by, all.length)];
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** What a particle may be handed, per its own data type. */
	private enum Data {
		NONE, DUST, TRANSITION, COLOR, FLOAT, INT, BLOCK, ITEM, SPELL, UNSUPPORTED
	}

	private static final int[] DENSITIES = {2, 4, 6, 8, 10, 12, 16, 20, 24, 32};
	/** Fastest first. */
	private static final int[] INTERVALS = {1, 2, 3, 4, 5, 10, 20, 40};
	/**
	 * Index 0 is the "own colour" slot, and nextColor turns it into null, so it must stay first.
	 */
	private static final String[] PALETTE = {
			"", // the crate's own colour
			"#FFFFFF", "#FF5555", "#FFAA00", "#FFFF55",
			"#55FF55", "#55FFFF", "#5555FF", "#AA00AA", "#FF55FF"};

	static final String DEFAULT_TYPE = "FLAME";

	/**
	 * Particles that make no sense anchored to a block a player stands next to.
	 * ELDER_GUARDIAN fills the screen; VIBRATION is built around a target.
	 */
	private static final Set<String> EXCLUDED = Set.of(
			"ELDER_GUARDIAN", "VIBRATION");

	/** Item standing in for each particle in the picker. */
	private static final Map<String, String> ICONS = new LinkedHashMap<>();

	static {
		for (String[] pair : new String[][] {
			{"FLAME", "BLAZE_POWDER"}, {"SOUL_FIRE_FLAME", "SOUL_TORCH"},
			{"HEART", "POPPY"}, {"HAPPY_VILLAGER", "EMERALD"},
			{"ENCHANT", "ENCHANTING_TABLE"}, {"END_ROD", "END_ROD"},
			{"PORTAL", "OBSIDIAN"}, {"REVERSE_PORTAL", "CRYING_OBSIDIAN"},
			{"DUST", "REDSTONE"}, {"DUST_COLOR_TRANSITION", "GLOWSTONE_DUST"},
			{"NOTE", "NOTE_BLOCK"}, {"TOTEM_OF_UNDYING", "TOTEM_OF_UNDYING"},
			{"WITCH", "BREWING_STAND"}, {"CHERRY_LEAVES", "CHERRY_LEAVES"},
			{"GLOW", "GLOW_INK_SAC"}, {"ELECTRIC_SPARK", "LIGHTNING_ROD"},
			{"FIREWORK", "FIREWORK_ROCKET"}, {"CRIT", "IRON_SWORD"},
			{"ENCHANTED_HIT", "DIAMOND_SWORD"}, {"WAX_ON", "HONEYCOMB"},
			{"SOUL", "SOUL_SAND"}, {"SNOWFLAKE", "SNOWBALL"},
			{"DRAGON_BREATH", "DRAGON_BREATH"}, {"CLOUD", "WHITE_WOOL"},
			{"CAMPFIRE_COSY_SMOKE", "CAMPFIRE"}, {"SCULK_SOUL", "SCULK"},
			{"ENTITY_EFFECT", "POTION"}, {"EFFECT", "SPLASH_POTION"},
			{"COMPOSTER", "COMPOSTER"}, {"NAUTILUS", "NAUTILUS_SHELL"},
			{"SPORE_BLOSSOM_AIR", "SPORE_BLOSSOM"},
			{"CRIMSON_SPORE", "CRIMSON_FUNGUS"}, {"WARPED_SPORE", "WARPED_FUNGUS"},
			{"DRIPPING_HONEY", "HONEY_BOTTLE"}, {"FIREFLY", "FIREFLY_BUSH"},
			{"TRIAL_SPAWNER_DETECTION", "TRIAL_KEY"},
			{"OMINOUS_SPAWNING", "OMINOUS_TRIAL_KEY"},
		}) {
			ICONS.put(pair[0], pair[1]);
		}
	}

	private static final Pattern HEX = Pattern.compile("#([0-9a-fA-F]{6})");
	private static final Pattern LEGACY = Pattern.compile("[&§]([0-9a-fA-F])");

	/**
	 * RGB of the legacy colour codes.
	 *
	 * <p>Index is the legacy digit: black, dark blue, dark green, dark aqua,
	 * dark red, purple, gold, gray, dark gray, blue, green, aqua, red, light
	 * purple, yellow, white.
	 */
	private static final int[] LEGACY_RGB = {
			0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
			0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
			0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
			0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

	private final boolean enabled;
	private final String typeName;
	/** Null when this server's version does not know the name. */
	private final Particle particle;
	private final Data data;
	/** Extra data passed to every spawn; block data is looked up per block instead. */
	private final Object fixedData;
	private final Shape shape;
	private final int density;
	private final int interval;
	private final Color color;
	private final boolean ownColor;

	private CrateParticles(boolean enabled, String typeName, Particle particle,
			Data data, Object fixedData, Shape shape, int density, int interval,
			Color color, boolean ownColor) {
		this.enabled = enabled;
		this.typeName = typeName;
		this.particle = particle;
		this.data = data;
		this.fixedData = fixedData;
		this.shape = shape;
		this.density = density;
		this.interval = interval;
		this.color = color;
		this.ownColor = ownColor;
	}

	/**
	 * No section is a disabled crate.
	 *
	 * <p>A particle this plugin cannot draw is reported at read time, and
	 * the crate simply shows none.
	 */
	static CrateParticles read(ConfigurationSection cfg, String crateId,
			String crateColor, Material iconType, Logger log) {
		boolean on = cfg != null && cfg.getBoolean("enabled", false);

		// A section without "type" and a blank "type" both fall back to FLAME.
		String typeName = cfg == null ? DEFAULT_TYPE : cfg.getString("type", DEFAULT_TYPE);
		if (typeName == null || typeName.isBlank()) typeName = DEFAULT_TYPE;
		// Upper-cased before the prefix check, so "minecraft:soul fire flame" becomes
		// "SOUL_FIRE_FLAME".
		typeName = typeName.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
		if (typeName.startsWith("MINECRAFT:")) typeName = typeName.substring("MINECRAFT:".length());

		String rawShape = cfg == null ? null : cfg.getString("shape");
		Shape shape = Shape.parse(rawShape);
		if (shape == null) {
			if (on) log.warning("Crate '" + crateId + "': particle shape '" + rawShape
					+ "' is not ring, spiral, helix, cloud or halo - using ring.");
			shape = Shape.RING;
		}

		// Out-of-range values are clamped, not rejected: density stays in 1..64 and interval in
		// 1..200 ticks.
		int density = cfg == null ? 12 : clamp(cfg.getInt("density", 12), 1, 64);
		int interval = cfg == null ? 4 : clamp(cfg.getInt("interval-ticks", 4), 1, 200);

		// "color" wins when both spellings are set.
		String rawColor = cfg == null ? "" : cfg.getString("color", cfg.getString("colour", ""));
		Color color = parseColor(rawColor);
		// Warns only for a non-blank value that fails to parse. An absent colour is not an error.
		if (color == null && rawColor != null && !rawColor.isBlank() && on) {
			log.warning("Crate '" + crateId + "': particle color '" + rawColor
					+ "' is not '#RRGGBB' - using the crate colour.");
		}
		Color crateRgb = parseColor(crateColor);
		// Particle colour, then the crate's colour, then white, so this is never null.
		Color effective = color != null ? color
				: (crateRgb != null ? crateRgb : Color.WHITE);

		Particle particle = lookup(typeName);
		Data data = Data.UNSUPPORTED;
		Object fixedData = null;

		if (particle == null) {
			if (on) log.warning("Crate '" + crateId + "': particle '" + typeName
					+ "' is not one this Minecraft version knows - this crate shows no particles.");
		} else if (EXCLUDED.contains(particle.name())) {
			if (on) log.warning("Crate '" + crateId + "': particle '" + typeName
					+ "' cannot be used around a crate (it covers the screen or needs a target) - this crate shows no particles.");
		} else {
			data = kindOf(particle);
			fixedData = build(data, particle, effective, iconType);
			// A spell whose constructor cannot be reached is treated like any other particle this
			// plugin cannot feed.
			if (data == Data.SPELL && fixedData == null) data = Data.UNSUPPORTED;
			if (data == Data.UNSUPPORTED && on) {
				log.warning("Crate '" + crateId + "': particle '" + typeName
						+ "' needs extra data this plugin cannot provide on this server - this crate shows no particles.");
			}
		}

		// ownColor is true only when the section itself set a parseable colour, not when it was
		// inherited.
		return new CrateParticles(on, typeName, particle, data, fixedData,
				shape, density, interval, effective, color != null);
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/** Null for names this server's version does not know. */
	private static Particle lookup(String name) {
		try {
			return Particle.valueOf(name);
		} catch (IllegalArgumentException unknown) {
			return null;
		}
	}

	/** Spell is compared by name, so this compiles against versions without that class. */
	private static Data kindOf(Particle particle) {
		Class<?> data = particle.getDataType();
		if (data == Void.class) return Data.NONE;
		if (data == Particle.DustTransition.class) return Data.TRANSITION;
		if (data == Particle.DustOptions.class) return Data.DUST;
		if (data == Color.class) return Data.COLOR;
		if (data == Float.class) return Data.FLOAT;
		if (data == Integer.class) return Data.INT;
		if (data == BlockData.class) return Data.BLOCK;
		if (data == ItemStack.class) return Data.ITEM;
		if ("Spell".equals(data.getSimpleName())) return Data.SPELL;
		return Data.UNSUPPORTED;
	}

	/** The fixed extra data {@link Player#spawnParticle} gets for this kind, or null. */
	private static Object build(Data data, Particle particle, Color color, Material iconType) {
		return switch (data) {
			case NONE -> null;
			case DUST -> new Particle.DustOptions(color, 1f);
			case TRANSITION -> new Particle.DustTransition(color, Color.WHITE, 1f);
			case COLOR -> color;
			// Dragon breath gets 1, every other float particle 0.
			case FLOAT -> "DRAGON_BREATH".equals(particle.name()) ? 1f : 0f;
			case INT -> 0;
			// Falls back to a chest when the icon type is null or not an item.
			case ITEM -> new ItemStack(iconType != null && iconType.isItem() ? iconType : Material.CHEST);
			// Block data is left null here because show reads it from the crate block on every
			// burst.
			case BLOCK, UNSUPPORTED -> null;
			// A spell needs its own colour; one we cannot construct is one we cannot show.
			case SPELL -> {
				try {
					// Reflective, so this compiles against servers whose Spell class differs or is
					// missing.
					yield particle.getDataType().getConstructor(Color.class, float.class).newInstance(color, 1f);
				} catch (ReflectiveOperationException | RuntimeException reflection) {
					yield null;
				}
			}
		};
	}

	public boolean active() {
		return enabled && usable();
	}

	/** A known, allowed type with data this plugin can provide. */
	public boolean usable() {
		return particle != null && data != Data.UNSUPPORTED
				&& !EXCLUDED.contains(particle.name());
	}

	/**
	 * One burst, around one block, sent to each of the given viewers.
	 */
	void show(List<Player> viewers, World world, int x, int y, int z, long tick) {
		// For block particles, the extra data is the block actually standing there now.
		Object extra = data == Data.BLOCK ? blockData(world, x, y, z) : fixedData;

		// Cloud is one spawn call per viewer. The server scatters density particles within ±0.45
		// of a point 0.7 up.
		if (shape == Shape.CLOUD) {
			for (Player p : viewers) {
				p.spawnParticle(particle, x + 0.5, y + 0.7, z + 0.5,
						density, 0.45, 0.45, 0.45, 0d, extra);
			}
			return;
		}

		double[] points = points(tick);
		for (Player p : viewers) {
			// points holds flat x, y, z triples, hence the step of 3.
			for (int i = 0; i < points.length; i += 3) {
				p.spawnParticle(particle,
						x + points[i], y + points[i + 1], z + points[i + 2],
						1, 0, 0, 0, 0d, extra);
			}
		}
	}

	private static BlockData blockData(World world, int x, int y, int z) {
		BlockData d = world.getBlockAt(x, y, z).getBlockData();
		// An empty spot still needs block data to spawn with, so air becomes a chest.
		return d.getMaterial().isAir() ? Material.CHEST.createBlockData() : d;
	}

	/**
	 * Local coordinates within the block, as x, y, z triples, for the given tick.
	 */
	private double[] points(long tick) {
		// Integer division, so the angle advances once per interval, not every tick. With tick 40
		// and interval 4, the angle is 10 × 0.15 = 1.5 rad.
		double spin = (tick / interval) * 0.15;
		return switch (shape) {
			case SPIRAL -> strands(density, 1, spin);
			case HELIX -> strands(density, 2, spin);
			// Halo is a small ring above the block, turning the other way and 1.5 times as fast.
			case HALO -> circle(density, 0.4, 1.25, -spin * 1.5);
			// Ring, and anything else that reaches here. Cloud never does, because show returns
			// before calling points.
			default -> circle(density, 0.85, 0.1, spin);
		};
	}

	private static double[] circle(int n, double radius, double y, double start) {
		double[] out = new double[n * 3];
		for (int i = 0; i < n; i++) {
			// Even spacing. For example, n = 12 gives 30° between points.
			double a = start + i * (Math.PI * 2 / n);
			out[i * 3] = 0.5 + Math.cos(a) * radius;
			out[i * 3 + 1] = y;
			out[i * 3 + 2] = 0.5 + Math.sin(a) * radius;
		}
		return out;
	}

	/** The whole density, split across its strands, rather than growing with them. */
	private static double[] strands(int density, int strands, double start) {
		// The max keeps at least one point per strand, so a density of 1 on a helix still draws 2
		// points.
		int perStrand = Math.max(1, density / strands);
		double[] out = new double[perStrand * strands * 3];
		int o = 0;
		for (int s = 0; s < strands; s++) {
			for (int i = 0; i < perStrand; i++) {
				// t runs 0 to 1 up the strand. The perStrand == 1 case avoids dividing by zero.
				double t = perStrand == 1 ? 0 : (double) i / (perStrand - 1);
				// Strands start evenly around the circle, so a helix's two strands are opposite.
				// Each strand makes 1.25 turns while rising 1.6 blocks.
				double a = start + s * (Math.PI * 2 / strands) + t * Math.PI * 2.5;
				out[o++] = 0.5 + Math.cos(a) * 0.75;
				out[o++] = t * 1.6;
				out[o++] = 0.5 + Math.sin(a) * 0.75;
			}
		}
		return out;
	}

	/** Built once: only particles this server knows. */
	private static volatile List<Particle> CHOICES;

	/**
	 * Particles with an icon first, in the order listed there, the rest after
	 * and alphabetical. Only particles this plugin can draw.
	 */
	static List<Particle> choices() {
		List<Particle> cached = CHOICES;
		if (cached != null) return cached;

		List<Particle> out = new ArrayList<>();
		for (String name : ICONS.keySet()) {
			Particle p = lookup(name);
			if (p != null && offerable(p)) out.add(p);
		}
		List<Particle> rest = new ArrayList<>();
		for (Particle p : Particle.values()) {
			if (!out.contains(p) && offerable(p)) rest.add(p);
		}
		rest.sort(Comparator.comparing(Enum::name));
		out.addAll(rest);
		return CHOICES = Collections.unmodifiableList(out);
	}

	private static boolean offerable(Particle p) {
		if (EXCLUDED.contains(p.name())) return false;
		Data d = kindOf(p);
		// A spell is offered only when its data can really be built on this server.
		if (d == Data.SPELL) return build(d, p, Color.WHITE, Material.CHEST) != null;
		return d != Data.UNSUPPORTED;
	}

	/** Falls back to a firework star when the icon is not an item on this server. */
	static Material icon(Particle particle) {
		Material m = Material.matchMaterial(ICONS.getOrDefault(particle.name(), "FIREWORK_STAR"));
		return m != null && m.isItem() ? m : Material.FIREWORK_STAR;
	}

	static String pretty(String name) {
		StringBuilder sb = new StringBuilder();
		// "SOUL_FIRE_FLAME" becomes "Soul Fire Flame". Empty pieces from doubled underscores are
		// skipped.
		for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
			if (word.isEmpty()) continue;
			sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
		}
		return sb.toString().trim();
	}

	/** Presets snap to the next one up/down. */
	private static int stepPreset(int[] presets, int current, int direction) {
		if (direction > 0) {
			for (int p : presets) if (p > current) return p;
			return Math.max(current, presets[presets.length - 1]);
		}
		for (int i = presets.length - 1; i >= 0; i--) {
			if (presets[i] < current) return presets[i];
		}
		return Math.min(current, presets[0]);
	}

	int nextDensity(int direction) { return stepPreset(DENSITIES, density, direction); }

	int nextInterval(int direction) { return stepPreset(INTERVALS, interval, direction); }

	/** Steps through the palette; null means the crate's own colour. */
	String nextColor(int direction) {
		// Not having an own colour, or having one outside the palette, counts as index 0. From a
		// custom colour, one step forward gives "#FFFFFF".
		int i = 0;
		if (ownColor) {
			String mine = hex(color);
			for (int j = 1; j < PALETTE.length; j++) {
				if (PALETTE[j].equalsIgnoreCase(mine)) { i = j; break; }
			}
		}
		// Wraps both ways. From index 0, stepping back gives "#FF55FF".
		int n = Math.floorMod(i + direction, PALETTE.length);
		return n == 0 ? null : PALETTE[n];
	}

	/**
	 * '#RRGGBB' anywhere first, then bare 'RRGGBB', then a legacy colour code.
	 * Null is "no colour of its own" and is not a failure.
	 */
	static Color parseColor(String raw) {
		if (raw == null || raw.isBlank()) return null;
		Matcher hex = HEX.matcher(raw);
		// Found anywhere in the text, so "&#FF5555" or "<#FF5555>" work too. Only the first six
		// digits after the '#' are read.
		if (hex.find()) return Color.fromRGB(Integer.parseInt(hex.group(1), 16));

		String trimmed = raw.trim();
		if (trimmed.matches("[0-9a-fA-F]{6}")) return Color.fromRGB(Integer.parseInt(trimmed, 16));

		Matcher legacy = LEGACY.matcher(raw);
		// The legacy digit indexes LEGACY_RGB. For example, "&c" is 12, which is 0xFF5555.
		if (legacy.find()) return Color.fromRGB(LEGACY_RGB[Character.digit(legacy.group(1).charAt(0), 16)]);

		return null;
	}

	static String hex(Color c) {
		// Upper-case, matching the palette entries' format.
		return String.format(Locale.ROOT, "#%06X", c.asRGB());
	}

	public boolean enabled() { return enabled; }
	public String typeName() { return typeName; }
	public Particle particle() { return particle; }
	public Shape shape() { return shape; }
	public int density() { return density; }
	public int interval() { return interval; }
	public Color color() { return color; }
	public boolean ownColor() { return ownColor; }
}
