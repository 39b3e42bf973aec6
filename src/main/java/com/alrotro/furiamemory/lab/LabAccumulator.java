/*
 * Collects per-section findings into world-wide tallies and renders them as text reports.
 * addSection feeds block and biome container info into two Containers tallies, while addLight and
 * addLightAbsent route light results to the sky or block LightLayers tally; classify turns a raw
 * light byte array into a LightSample beforehand. Duplicates are found by keeping every hash key
 * seen in HashMaps, so memory grows with the number of distinct arrays. The counters are plain
 * fields and HashMaps with no locking of their own. summary and details only read the counters,
 * after the adds.
 */
package com.alrotro.furiamemory.lab;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns chunk-level findings into world-wide records. Cross-chunk duplicates are
 * reported as an upper bound.
 */
public final class LabAccumulator {

    /**
     * Fixed byte cost charged per light array: every light byte total is an array count times this
     * value, whatever length the scanned array had.
     */
    public static final int LIGHT_ARRAY_BYTES = 2064;

    /** What a light nibble layer contains, found by scanning its 2048 bytes. */
    public enum Shape { LAZY, ZERO, FULL, UNIFORM, BYTE_PATTERN, Y_REPEAT, MIXED }

    /**
     * Picks which LightLayers tally addLight and addLightAbsent update.
     */
    public enum Light { SKY, BLOCK }

    /**
     * The result of classifying one light layer. Carries no reference into the
     * layer, only its shape, level and hashes.
     */
    public record LightSample(Shape shape, int value, long hashA, long hashB) {
        /**
         * Returned by classify for null data; LightLayers.add counts it as lazy and never hashes
         * it.
         */
        public static final LightSample LAZY = new LightSample(Shape.LAZY, 0, 0L, 0L);

        /**
         * BYTE_PATTERN is excluded because its two nibbles differ, so the layer does not hold a
         * single level.
         */
        boolean uniform() {
            return shape == Shape.ZERO || shape == Shape.FULL || shape == Shape.UNIFORM;
        }
    }

    /**
     * HashMap key for duplicate detection: two hashes plus a discriminator (long count, shape
     * ordinal, or packed bits and palette size), so keys built for different purposes are kept in
     * separate maps.
     */
    private record Key(long a, long b, long c) {}

    private static final long K1 = 0x9E3779B97F4A7C15L;
    private static final long K2 = 0xC2B2AE3D27D4EB4FL;
    /**
     * Reads eight bytes at any byte offset as one little-endian long, letting classify hash and
     * compare a word per step.
     */
    private static final VarHandle LONGS =
            MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * Tally for one container kind; the blocks flag selects the entry count and the width rule
     * used when estimating a repack.
     */
    public static final class Containers {
        public final String name;
        private final boolean blocks;
        private final int entries;

        /**
         * A container is counted in total always, then in exactly one of invalid, single or
         * arrays; only arrays add to arrayBytes and the fields below.
         */
        public long total;
        public long invalid;
        public long single;
        public long arrays;
        public long arrayBytes;
        public long undecoded;

        /**
         * rebuiltBytes and idealBytes hold estimated post-repack sizes, each capped at the current
         * size, so they never exceed arrayBytes.
         */
        public long uniformArrays;
        public long uniformBytes;
        public long rebuiltBytes;
        public long idealBytes;

        /**
         * The first occurrence of an array is not a twin: three identical arrays give twinArrays 2
         * and twinBytes twice their size.
         */
        public long twinArrays;
        public long twinBytes;
        public long twinWhole;
        public long twinWholeBytes;

        /**
         * Histogram of bits per entry over valid containers, single-value ones included, kept
         * sorted by width for the details report.
         */
        public final TreeMap<Integer, Integer> bits = new TreeMap<>();
        public final long[] palette = new long[PALETTE_LABELS.length];

        /**
         * Values are one-element counters incremented in place, so a repeat needs no second put.
         */
        private final Map<Key, int[]> arrayKeys = new HashMap<>();
        private final Map<Key, int[]> wholeKeys = new HashMap<>();

        Containers(String name, boolean blocks) {
            this.name = name;
            this.blocks = blocks;
            this.entries = blocks ? ContainerParser.BLOCK_ENTRIES : ContainerParser.BIOME_ENTRIES;
        }

        void add(ContainerParser.ContainerInfo c) {
            total++;
            if (!c.valid()) {
                invalid++;
                return;
            }
            bits.merge(c.bits(), 1, Integer::sum);
            palette[bucket(c)]++;

            if (c.isSingleValue()) {
                single++;
                return;
            }

            arrays++;
            long have = c.arrayBytes();
            arrayBytes += have;

            // A negative distinct count marks entries that did not match the palette.
            if (c.distinct() < 0) {
                // Entries did not match the palette, so the container cannot be
                // rebuilt from it. Count it where it stands, never as something
                // that can be saved.
                undecoded++;
                rebuiltBytes += have;
                idealBytes += have;
            } else {
                // Zero or one distinct value counts as uniform even though the container stores an
                // array.
                if (c.distinct() <= 1) {
                    uniformArrays++;
                    uniformBytes += have;
                }
                int rebuilt = rebuiltBits(c);
                // Math.min keeps a wider estimated width from counting as growth; undecoded
                // containers above add their own size, so they save nothing either.
                rebuiltBytes += Math.min(have, ContainerParser.arrayBytesFor(rebuilt, entries));
                int ideal = idealBits(c.distinct());
                idealBytes += Math.min(have, ContainerParser.arrayBytesFor(ideal, entries));
            }

            // Keyed on the array alone, ignoring the palette, so the same indices over different
            // palettes still count as twins.
            Key ka = new Key(c.longCount(), c.hashA(), c.hashB());
            int[] na = arrayKeys.get(ka);
            if (na == null) {
                arrayKeys.put(ka, new int[]{1});
            } else {
                na[0]++;
                twinArrays++;
                twinBytes += have;
            }

            // Packs bits into the high 32 bits and palette size into the low bits, and folds the
            // palette hash into hashA, so a twin here needs array and palette to match.
            Key kw = new Key((long) c.bits() << 32 | c.paletteSize(),
                    c.hashA() ^ Long.rotateLeft(c.paletteHash(), 17), c.hashB());
            int[] nw = wholeKeys.get(kw);
            if (nw == null) {
                wholeKeys.put(kw, new int[]{1});
            } else {
                nw[0]++;
                twinWhole++;
                twinWholeBytes += have;
            }
        }

        /** Bits per entry after rebuilding the container vanilla-style from its palette only. */
        private int rebuiltBits(ContainerParser.ContainerInfo c) {
            // Blocks: need up to 4 becomes 4, 5 to 8 stays as is (20 distinct gives 5), above 8
            // keeps the current width. Biomes: need up to 3 is used with at least 1 (2 distinct
            // gives 1), otherwise the current width.
            int d = c.distinct();
            if (d <= 1) {
                return 0;
            }
            int need = ContainerParser.ceilLog2(d);
            if (blocks) {
                if (need <= 4) {
                    return 4;
                }
                return need <= 8 ? need : c.bits();
            }
            return need <= 3 ? Math.max(1, need) : c.bits();
        }

        /**
         * Narrowest width with no minimum: 3 distinct values give 2 bits, 1 gives 0.
         */
        private static int idealBits(int distinct) {
            return distinct <= 1 ? 0 : Math.max(1, ContainerParser.ceilLog2(distinct));
        }

        /**
         * Maps a palette size to its PALETTE_LABELS index: 1 or less goes to 0, 2 to 1, 20 to 5
         * ("17-32"), over 128 to 8, and a global palette to the last slot.
         */
        private static int bucket(ContainerParser.ContainerInfo c) {
            if (c.isGlobal()) {
                return PALETTE_LABELS.length - 1;
            }
            int n = c.paletteSize();
            if (n <= 2) {
                return Math.max(0, n - 1);
            }
            if (n <= 4) {
                return 2;
            }
            if (n <= 8) {
                return 3;
            }
            if (n <= 16) {
                return 4;
            }
            if (n <= 32) {
                return 5;
            }
            if (n <= 64) {
                return 6;
            }
            if (n <= 128) {
                return 7;
            }
            return 8;
        }

        /**
         * Clamped at zero so the reported saving is never negative.
         */
        public long rebuiltSavedBytes() {
            return Math.max(0, arrayBytes - rebuiltBytes);
        }

        public long idealSavedBytes() {
            return Math.max(0, arrayBytes - idealBytes);
        }
    }

    /**
     * Tally for one light kind; absent layers are counted apart from layers().
     */
    public static final class LightLayers {
        public final Light kind;
        public long absent;
        public long lazy;
        public long arrays;
        /**
         * Indexed by Shape ordinal; the LAZY slot stays zero because add returns before touching
         * it.
         */
        public final long[] shapes = new long[Shape.values().length];
        public long twinArrays;

        private final Map<Key, int[]> keys = new HashMap<>();

        LightLayers(Light kind) {
            this.kind = kind;
        }

        void add(LightSample s) {
            if (s.shape() == Shape.LAZY) {
                lazy++;
                return;
            }
            arrays++;
            shapes[s.shape().ordinal()]++;
            // Uniform arrays are left out of duplicate detection, so identical-light savings do
            // not overlap the uniform-light savings.
            if (!s.uniform()) {
                Key k = new Key(s.shape().ordinal(), s.hashA(), s.hashB());
                int[] n = keys.get(k);
                if (n == null) {
                    keys.put(k, new int[]{1});
                } else {
                    n[0]++;
                    twinArrays++;
                }
            }
        }

        public long layers() {
            return lazy + arrays;
        }

        public long arrayBytes() {
            return arrays * LIGHT_ARRAY_BYTES;
        }

        public long uniformArrays() {
            return shapes[Shape.ZERO.ordinal()]
                    + shapes[Shape.FULL.ordinal()]
                    + shapes[Shape.UNIFORM.ordinal()];
        }

        public long uniformBytes() {
            return uniformArrays() * LIGHT_ARRAY_BYTES;
        }

        public long twinBytes() {
            return twinArrays * LIGHT_ARRAY_BYTES;
        }
    }

    /**
     * Index order must match what bucket returns, with "global" last.
     */
    private static final String[] PALETTE_LABELS =
            {"1", "2", "3-4", "5-8", "9-16", "17-32", "33-64", "65-128", "129-256", "global"};

    public final Containers blocks = new Containers("Block states", true);
    public final Containers biomes = new Containers("Biomes", false);
    public final LightLayers sky = new LightLayers(Light.SKY);
    public final LightLayers blockLight = new LightLayers(Light.BLOCK);

    /**
     * No method here updates chunks; summary only reads it.
     */
    public long chunks;
    public long sections;
    public long failedSections;
    /**
     * Chooses between the light report lines and the "not measured" note; lightNote is also shown
     * as a note when light is measured.
     */
    public boolean lightMeasured;
    public String lightNote = "";

    /**
     * The biome container is tallied only when the block container was valid, so biomes.total can
     * fall short of sections.
     */
    public void addSection(ContainerParser.ContainerInfo block, ContainerParser.ContainerInfo biome) {
        sections++;
        blocks.add(block);
        if (block.valid()) {
            biomes.add(biome);
        }
    }

    public void addLight(Light kind, LightSample s) {
        (kind == Light.SKY ? sky : blockLight).add(s);
    }

    public void addLightAbsent(Light kind) {
        (kind == Light.SKY ? sky : blockLight).absent++;
    }

    /** Scans through direct reads and keeps only analysis values, never a reference. */
    public static LightSample classify(byte[] data) {
        if (data == null) {
            return LightSample.LAZY;
        }
        int n = data.length;
        long a = K1;
        // Seeding b with the length keeps arrays that share a prefix but differ in length apart.
        long b = K2 + n;
        long first = n >= 8 ? (long) LONGS.get(data, 0) : 0L;
        // Stays true only while every 8-byte word equals the first one; arrays shorter than 8
        // bytes start false.
        boolean sameWords = n >= 8;
        int i = 0;
        for (; i + 8 <= n; i += 8) {
            long word = (long) LONGS.get(data, i);
            if (word != first) {
                sameWords = false;
            }
            a = (a ^ word) * K1;
            a ^= a >>> 29;
            b = Long.rotateLeft(b + word, 31) * K2;
        }
        // Bytes left over after the last full word are folded into hash a only.
        for (; i < n; i++) {
            a = (a ^ (data[i] & 0xFF)) * K1;
        }
        int value = 0;
        // Only 2048-byte arrays are classified further; any other length is MIXED with value -1,
        // still carrying its hashes.
        if (n != 2048) {
            return new LightSample(Shape.MIXED, -1, a, b);
        }

        if (sameWords) {
            value = data[0] & 0xFF;
            // Equal words are not enough, so this also checks that all eight bytes of the word
            // equal data[0]. A byte of 0x33 gives UNIFORM level 3; 0x12 gives BYTE_PATTERN with
            // value 18.
            if (first == value * 0x0101010101010101L) {
                if (value == 0) {
                    return new LightSample(Shape.ZERO, 0, a, b);
                }
                if (value == 0xFF) {
                    return new LightSample(Shape.FULL, 15, a, b);
                }
                if ((value & 0xF) == (value >>> 4)) {
                    return new LightSample(Shape.UNIFORM, value & 0xF, a, b);
                }
                return new LightSample(Shape.BYTE_PATTERN, value, a, b);
            }
        }

        // k & 0x7F maps each byte to its place in the first 128 bytes, the first 16x16 layer, so
        // Y_REPEAT means every layer above copies it. An array made of one repeated 8-byte word
        // that is not a single byte also lands here.
        boolean yRepeat = true;
        for (int k = 128; k < n; k++) {
            if (data[k] != data[k & 0x7F]) {
                yRepeat = false;
                break;
            }
        }
        return new LightSample(yRepeat ? Shape.Y_REPEAT : Shape.MIXED, -1, a, b);
    }

    /**
     * Counts only stored arrays: single-value containers and lazy light layers add nothing.
     */
    public long chunkDataBytes() {
        return blocks.arrayBytes + biomes.arrayBytes + sky.arrayBytes() + blockLight.arrayBytes();
    }

    public long uniformLightBytes() {
        return sky.uniformBytes() + blockLight.uniformBytes();
    }

    public long twinLightBytes() {
        return sky.twinBytes() + blockLight.twinBytes();
    }

    /**
     * Light lines appear only when light was measured; the block-array and repack lines always
     * appear.
     */
    public List<String> summary() {
        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT, "Scanned %,d chunks / %,d sections (this client's copy).",
                chunks, sections));
        out.add(containerLine(blocks));
        out.add(containerLine(biomes));
        if (lightMeasured) {
            out.add(lightLine(sky));
            out.add(lightLine(blockLight));
        } else {
            out.add("Light: not measured (" + lightNote + ")");
        }
        out.add(String.format(Locale.ROOT, "Chunk data measured: %s", mb(chunkDataBytes())));
        out.add("Measured potential (upper bounds, this client's copy only):");
        if (lightMeasured) {
            out.add(String.format(Locale.ROOT, "  uniform light arrays    %s  (%,d arrays)",
                    mb(uniformLightBytes()), sky.uniformArrays() + blockLight.uniformArrays()));
            out.add(String.format(Locale.ROOT, "  identical light arrays  %s  (%,d arrays)",
                    mb(twinLightBytes()), sky.twinArrays + blockLight.twinArrays));
        }
        out.add(String.format(Locale.ROOT, "  identical block arrays  %s  (%,d arrays)",
                mb(blocks.twinBytes), blocks.twinArrays));
        out.add(String.format(Locale.ROOT, "  block containers repacked  %s vanilla-style / %s narrowest",
                mb(blocks.rebuiltSavedBytes()), mb(blocks.idealSavedBytes())));
        return out;
    }

    /**
     * Starts from a full copy of summary and appends per-kind detail sections.
     */
    public List<String> details() {
        List<String> out = new ArrayList<>(summary());
        out.add("");
        out.add("== Containers ==");
        detail(out, blocks);
        detail(out, biomes);
        out.add("");
        out.add("== Light ==");
        if (!lightMeasured) {
            out.add("  not measured: " + lightNote);
        } else {
            lightDetail(out, sky);
            lightDetail(out, blockLight);
            if (!lightNote.isEmpty()) {
                out.add("  note: " + lightNote);
            }
        }
        if (failedSections > 0) {
            out.add("");
            out.add(String.format(Locale.ROOT, "Sections that could not be read: %,d", failedSections));
        }
        return out;
    }

    private static String containerLine(Containers c) {
        return String.format(Locale.ROOT, "%-13s %,d containers: %,d single-value, %,d arrays = %s",
                c.name + ":", c.total, c.single, c.arrays, mb(c.arrayBytes));
    }

    private static String lightLine(LightLayers l) {
        return String.format(Locale.ROOT, "Light %-6s %,d layers: %,d without array, %,d arrays = %s",
                l.kind.name().toLowerCase(Locale.ROOT) + ":", l.layers(), l.lazy, l.arrays,
                mb(l.arrayBytes()));
    }

    /**
     * Widths are listed in ascending order from the sorted histogram; palette buckets with a zero
     * count are skipped.
     */
    private static void detail(List<String> out, Containers c) {
        out.add(c.name + ":");
        out.add(String.format(Locale.ROOT, "  containers %,d (unreadable %,d), single-value %,d, arrays %,d = %s",
                c.total, c.invalid, c.single, c.arrays, mb(c.arrayBytes)));

        StringBuilder bitsLine = new StringBuilder("  bits per entry:");
        for (Map.Entry<Integer, Integer> e : c.bits.entrySet()) {
            bitsLine.append(String.format(Locale.ROOT, " %d=%,d", e.getKey(), e.getValue()));
        }
        out.add(bitsLine.toString());

        StringBuilder pal = new StringBuilder("  palette size:");
        for (int i = 0; i < PALETTE_LABELS.length; i++) {
            if (c.palette[i] > 0) {
                pal.append(String.format(Locale.ROOT, " %s=%,d", PALETTE_LABELS[i], c.palette[i]));
            }
        }
        out.add(pal.toString());

        out.add(String.format(Locale.ROOT, "  arrays holding one single value: %,d (%s)",
                c.uniformArrays, mb(c.uniformBytes)));
        out.add(String.format(Locale.ROOT, "  arrays identical to an earlier one: %,d (%s)",
                c.twinArrays, mb(c.twinBytes)));
        out.add(String.format(Locale.ROOT, "  containers identical including palette: %,d (%s)",
                c.twinWhole, mb(c.twinWholeBytes)));
        out.add(String.format(Locale.ROOT,
                "  repacked like a fresh vanilla container: saves %s; narrowest possible width: saves %s",
                mb(c.rebuiltSavedBytes()), mb(c.idealSavedBytes())));
        if (c.undecoded > 0) {
            out.add(String.format(Locale.ROOT,
                    "  entries that did not match the palette (excluded from repacking): %,d", c.undecoded));
        }
    }

    private static void lightDetail(List<String> out, LightLayers l) {
        out.add("Light " + l.kind.name().toLowerCase(Locale.ROOT) + ":");
        out.add(String.format(Locale.ROOT,
                "  layers %,d (no layer at all: %,d), without array %,d, arrays %,d = %s",
                l.layers(), l.absent, l.lazy, l.arrays, mb(l.arrayBytes())));
        out.add(String.format(Locale.ROOT,
                "  all dark %,d, all 15 %,d, other single level %,d, one repeated byte %,d",
                l.shapes[Shape.ZERO.ordinal()], l.shapes[Shape.FULL.ordinal()],
                l.shapes[Shape.UNIFORM.ordinal()], l.shapes[Shape.BYTE_PATTERN.ordinal()]));
        out.add(String.format(Locale.ROOT, "  same 16x16 layer repeated upward %,d, mixed %,d",
                l.shapes[Shape.Y_REPEAT.ordinal()], l.shapes[Shape.MIXED.ordinal()]));
        out.add(String.format(Locale.ROOT, "  uniform arrays (could hold no array): %,d = %s",
                l.uniformArrays(), mb(l.uniformBytes())));
        out.add(String.format(Locale.ROOT,
                "  non-uniform arrays identical to an earlier one: %,d = %s",
                l.twinArrays, mb(l.twinBytes())));
    }

    /**
     * Binary megabytes with one decimal under Locale.ROOT: 1,572,864 bytes gives "1.5 MB".
     */
    public static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }
}
