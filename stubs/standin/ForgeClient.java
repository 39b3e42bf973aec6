/* Stand-in host launcher part: the game's client side for the Forge client mode (keys, ticks, screens, a world). Not part of the mod. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * The game's part of the Forge client mode. Console words (a leading "/" marks a command):
 * <pre>
 *   key NAME [N]         press a registered key mapping N times (default 1), then run one client tick
 *   tick [N]             run N client ticks (ClientTickEvent START and END)
 *   pause on|off         the game's paused state
 *   join [server]        join a generated world: singleplayer (built-in server started) or, with "server", multiplayer
 *   leave                leave the world
 *   screen               print the open screen
 *   click LABEL          click the widget with that label
 *   slide LABEL POS      click a slider's track at POS (0..1)
 *   scroll DELTA         mouse wheel over the screen (negative = down)
 *   close                Escape: the open screen's onClose
 *   mods                 open the mods list (its "Config MODID" buttons use the mod's config-screen factory)
 *   reload               resource reload (F3+T): runs the registered reload listeners
 *   (other lines go on to ForgeHost: client commands such as /furialab first, then server commands)
 * </pre>
 */
public final class ForgeClient {
    public static final int CHUNK_RADIUS = 2;
    public static final int MIN_SECTION = -4;
    public static final int SECTIONS = 24;
    private static final List<LevelChunk> CHUNKS = new ArrayList<>();
    /** Whether the built-in server runs: ForgeHost starts it with the client, leave stops it, join starts it again. */
    private static boolean serverRunning;

    private ForgeClient() {
    }

    /** Called by ForgeHost in client mode after the mod is set up (keys, reload listeners and client commands registered). */
    public static void start() {
        serverRunning = ForgeHost.server instanceof IntegratedServer;
        System.out.println("[client] " + ForgeHost.KEYS.size() + " key mapping(s), " + ForgeHost.RELOAD_LISTENERS.size()
                + " reload listener(s). Words: key, tick, pause, join [server], leave, screen, click, slide, scroll,"
                + " close, mods, reload; client commands as /furialab");
    }

    /** Called by ForgeHost in client mode for each console line first; true when the line was a client word. */
    public static boolean command(String line) {
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        Minecraft mc = Minecraft.m_91087_();
        try {
            return word(mc, words[0], rest);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            System.out.println("[client] Usage: key NAME [N] | tick [N] | pause on|off | slide LABEL 0..1 | scroll DELTA");
            return true;
        }
    }

    private static boolean word(Minecraft mc, String word, String rest) {
        switch (word) {
            case "key" -> {
                String[] parts = rest.split("\\s+");
                KeyMapping key = ForgeHost.KEYS.stream().filter(k -> k.m_90860_().equals(parts[0])).findFirst().orElse(null);
                if (key == null) {
                    System.out.println("[client] No registered key mapping " + parts[0]);
                    return true;
                }
                int times = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                for (int i = 0; i < times; i++) key.standinPress();
                tick(1);
            }
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "pause" -> {
                mc.standinPaused = rest.equals("on");
                System.out.println("[client] Paused: " + mc.standinPaused);
            }
            case "join" -> join(!rest.equals("server"));
            case "leave" -> leave();
            case "screen" -> Screens.lines(mc.f_91080_).forEach(System.out::println);
            case "click" -> report(mc, Screens.click(mc.f_91080_, rest));
            case "slide" -> {
                int cut = rest.lastIndexOf(' ');
                report(mc, Screens.slide(mc.f_91080_, rest.substring(0, cut), Double.parseDouble(rest.substring(cut + 1))));
            }
            case "scroll" -> Screens.scroll(mc.f_91080_, Double.parseDouble(rest));
            case "close" -> {
                if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
                report(mc, "Closed");
            }
            case "mods" -> mc.m_91152_(new ModsScreen());
            case "reload" -> reload();
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void report(Minecraft mc, String what) {
        System.out.println("[client] " + what + "; open screen: "
                + (mc.f_91080_ == null ? "none" : mc.f_91080_.m_96636_().getString()));
    }

    /** N client ticks, each a ClientTickEvent START and END on the Forge bus. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** F3+T: every registered reload listener runs. */
    public static void reload() {
        ForgeHost.reloadResources();
        System.out.println("[client] Resources reloaded (" + ForgeHost.RELOAD_LISTENERS.size() + " listener(s))");
    }

    /**
     * Joins a generated world: in singleplayer the built-in server starts first (ServerStarting,
     * ServerStarted, its chunks load); then the client logs in (LoggingIn) and receives the chunks
     * around the player, with their light.
     */
    public static void join(boolean singleplayer) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) leave();
        if (serverRunning && !singleplayer) {
            stopServer();
        }
        if (singleplayer) {
            if (!serverRunning) {
                MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(ForgeHost.server));
                MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(ForgeHost.server));
                serverRunning = true;
            }
            mc.standinSingleplayerServer = (IntegratedServer) ForgeHost.server;
            chunkEvents(new ServerLevel(), true);
        }
        LevelLightEngine light = new LevelLightEngine(MIN_SECTION - 1, SECTIONS + 2);
        ClientLevel level = new ClientLevel(new ResourceKey<>(new ResourceLocation("minecraft", "overworld")), light);
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(new BlockPos(8, 70, 8));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        CHUNKS.clear();
        for (int x = -CHUNK_RADIUS; x <= CHUNK_RADIUS; x++) {
            for (int z = -CHUNK_RADIUS; z <= CHUNK_RADIUS; z++) {
                CHUNKS.add(generate(light, x, z));
            }
        }
        CHUNKS.forEach(level.m_7726_()::standinLoad);
        chunkEvents(level, true);
        System.out.println("[client] Joined a " + (singleplayer ? "singleplayer" : "multiplayer") + " world: "
                + CHUNKS.size() + " chunks loaded around the player at 8, 70, 8");
    }

    /** Leaves the world: the client logs out (LoggingOut), then the built-in server, if any, stops (ServerStopped). */
    public static void leave() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            System.out.println("[client] Not in a world");
            return;
        }
        chunkEvents(mc.f_91073_, false);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        if (mc.standinSingleplayerServer != null) {
            chunkEvents(new ServerLevel(), false);
            mc.standinSingleplayerServer = null;
            stopServer();
        }
        System.out.println("[client] Left the world");
    }

    private static void stopServer() {
        serverRunning = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(ForgeHost.server));
    }

    private static void chunkEvents(Object level, boolean load) {
        for (int i = 0; i < (2 * CHUNK_RADIUS + 1) * (2 * CHUNK_RADIUS + 1); i++) {
            MinecraftForge.EVENT_BUS.post(load ? new ChunkEvent.Load(level) : new ChunkEvent.Unload(level));
        }
    }

    /**
     * One column from a seeded generator: bedrock and deepslate with ores below 0, stone with caves
     * and ores up to 63, dirt and grass at 64-68, air above; one or two biomes; sky light full above
     * the ground and dark below, block light around a few torches.
     */
    private static LevelChunk generate(LevelLightEngine light, int cx, int cz) {
        Random random = new Random(cx * 341873128712L + cz * 132897987541L);
        LevelChunkSection[] sections = new LevelChunkSection[SECTIONS];
        int secondBiome = random.nextInt(3) == 0 ? 4 : 1;
        for (int s = 0; s < SECTIONS; s++) {
            int sectionY = MIN_SECTION + s;
            int[] states = new int[4096];
            for (int i = 0; i < 4096; i++) {
                int y = sectionY * 16 + (i >> 8);
                states[i] = y == -64 ? 7
                        : y < 0 ? (random.nextInt(40) == 0 ? 16 + random.nextInt(4) : 2)
                        : y < 64 ? (random.nextInt(12) == 0 ? 0 : random.nextInt(30) == 0 ? 20 + random.nextInt(6) : 1)
                        : y < 68 ? 3 : y == 68 ? 4 : 0;
            }
            int[] biomes = new int[64];
            for (int i = 0; i < 64; i++) biomes[i] = (i & 3) < 2 ? 1 : secondBiome;
            sections[s] = new LevelChunkSection(states, biomes);
        }
        for (int s = -1; s <= SECTIONS; s++) {
            int sectionY = MIN_SECTION + s;
            SectionPos pos = SectionPos.m_123173_(cx, sectionY, cz);
            if (s >= 0 && s < SECTIONS) {
                byte[] sky = new byte[2048];
                for (int i = 0; i < 2048; i++) {
                    int y = sectionY * 16 + (i >> 7);
                    sky[i] = (byte) (y > 68 ? 0xFF : 0);
                }
                light.m_284126_(LightLayer.SKY, pos, new DataLayer(sky));
            }
            if (s >= 0 && s < SECTIONS && sectionY < 5 && random.nextInt(3) == 0) {
                byte[] block = new byte[2048];
                int torch = random.nextInt(4096);
                for (int i = 0; i < 4096; i++) {
                    int d = Math.abs((i & 15) - (torch & 15)) + Math.abs((i >> 8) - (torch >> 8))
                            + Math.abs((i >> 4 & 15) - (torch >> 4 & 15));
                    int value = Math.max(0, 14 - d);
                    block[i >> 1] |= (byte) ((i & 1) == 0 ? value : value << 4);
                }
                light.m_284126_(LightLayer.BLOCK, pos, new DataLayer(block));
            }
        }
        return new LevelChunk(cx, cz, sections);
    }

    /** The mods list: one "Config MODID" button per mod, active when the mod registered a config-screen factory. */
    static final class ModsScreen extends Screen {
        ModsScreen() {
            super(Component.m_237113_("Mods"));
        }

        @Override
        protected void m_7856_() {
            int y = 30;
            for (IModInfo info : ModList.get().getMods()) {
                ModContainer container = ModList.get().getModContainerById(info.getModId()).orElseThrow();
                var factory = container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class);
                Button button = Button.m_253074_(Component.m_237113_("Config " + info.getModId()),
                                b -> f_96541_.m_91152_(factory.orElseThrow().screenFunction().apply(f_96541_, this)))
                        .m_252987_(20, y, 200, 20).m_253136_();
                button.f_93623_ = factory.isPresent();
                m_142416_(button);
                y += 24;
            }
            m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 100, f_96544_ - 28, 200, 20).m_253136_());
        }
    }
}
