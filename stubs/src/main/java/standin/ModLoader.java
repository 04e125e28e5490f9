// Stand-in host glue: the mod loader (mods.toml, @Mod class, subscribers, registries, setup events).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.registries.DeferredRegister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mods as Forge does, once per process: reads every META-INF/mods.toml on the class
 * path, constructs each mod's @Mod class with its own mod bus, registers its
 * {@code @Mod.EventBusSubscriber} classes for the client dist, fills the DeferredRegisters,
 * collects entity attributes and runs the setup events.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.loader");

    /** The host runs a client with its integrated server. */
    public static final Dist DIST = Dist.CLIENT;

    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** Names the stand-ins of other mods to load in this run (comma separated mod ids). */
    public static final String STANDIN_MODS_PROPERTY = "standin.mods";

    /** Vanilla classes whose static initialisers register the game's entries. */
    private static final List<String> VANILLA_REGISTRANTS = List.of(
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.entity.npc.VillagerProfession",
            "net.minecraft.world.item.CreativeModeTabs");

    /** One mod found in a mods.toml, with its bus. */
    public record ModInfo(String modId, Path root, HostEventBus bus) {
    }

    private static Path gameDir = Paths.get("").toAbsolutePath();
    private static final Set<String> LOADED_MOD_IDS = new LinkedHashSet<>(List.of("minecraft", "forge"));
    private static final List<ModInfo> MODS = new ArrayList<>();
    private static final Map<String, Object> MOD_INSTANCES = new LinkedHashMap<>();
    private static final List<ModConfig> CONFIGS = new ArrayList<>();
    private static final List<DeferredRegister<?>> DEFERRED_REGISTERS = new ArrayList<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<Item>> CREATIVE_TAB_CONTENTS = new LinkedHashMap<>();
    private static String activeModId;
    private static IEventBus activeModBus;
    private static boolean commonLoaded;
    private static boolean clientLoaded;

    private ModLoader() {
    }

    public static Path gameDir() {
        return gameDir;
    }

    /** The game folder (config/ lives here); the host uses the world folder's parent. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public static Set<String> loadedModIds() {
        return Collections.unmodifiableSet(LOADED_MOD_IDS);
    }

    /** The constructed @Mod object of a mod id, or null. */
    public static Object modInstance(String modId) {
        return MOD_INSTANCES.get(modId);
    }

    public static void addConfig(ModConfig config) {
        CONFIGS.add(config);
    }

    public static void addDeferredRegister(IEventBus bus, DeferredRegister<?> register) {
        DEFERRED_REGISTERS.add(register);
    }

    /** Items the mods added to each creative tab in BuildCreativeModeTabContentsEvent. */
    public static Map<ResourceKey<CreativeModeTab>, List<Item>> creativeTabContents() {
        return Collections.unmodifiableMap(CREATIVE_TAB_CONTENTS);
    }

    public static String activeModId() {
        if (activeModId == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return activeModId;
    }

    public static IEventBus activeModBus() {
        if (activeModBus == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return activeModBus;
    }

    /** Loads the SERVER configs from {@code <world>/serverconfig/<file>}, writing the defaults the first time. */
    public static void loadServerConfigs(Path worldDir) {
        Path dir = worldDir.resolve("serverconfig");
        for (ModConfig config : CONFIGS) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.getSpec().load(dir.resolve(config.getFileName()));
                LOGGER.info("Loaded config {}", dir.resolve(config.getFileName()));
            }
        }
    }

    /** The server stopped: SERVER configs read as their defaults again. */
    public static void unloadServerConfigs() {
        for (ModConfig config : CONFIGS) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.getSpec().unload();
            }
        }
    }

    /** Posts an event on every mod's bus, as the mod's own context. */
    public static void postToModBuses(Event event) {
        // Mods get the event one after another on the calling thread, and a
        // ParallelDispatchEvent's enqueued work runs right after that mod's own post, whereas
        // Forge dispatches these events to the mods in parallel and runs the queued work
        // afterwards on the main thread.
        for (ModInfo mod : MODS) {
            withMod(mod, () -> mod.bus().post(event));
            if (event instanceof ParallelDispatchEvent) {
                withMod(mod, () -> ((ParallelDispatchEvent) event).runEnqueuedWork());
            }
        }
    }

    private static void withMod(ModInfo mod, Runnable action) {
        String previousId = activeModId;
        IEventBus previousBus = activeModBus;
        activeModId = mod.modId();
        activeModBus = mod.bus();
        try {
            action.run();
        } finally {
            activeModId = previousId;
            activeModBus = previousBus;
        }
    }

    /**
     * The common part of loading (once per process): find and construct the mods, register their
     * subscribers, run the registry step, entity attributes and common setup.
     */
    public static synchronized void loadCommon() {
        if (commonLoaded) {
            return;
        }
        commonLoaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : VANILLA_REGISTRANTS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                LOGGER.debug("No vanilla class {}", name);
            }
        }
        EntityHost.bootstrap();
        findMods(loader);
        for (ModInfo mod : MODS) {
            withMod(mod, () -> constructMod(mod, loader));
        }
        registryStep();
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        postToModBuses(new EntityAttributeCreationEvent(attributes));
        EntityHost.putAttributes(attributes);
        postToModBuses(new FMLCommonSetupEvent());
        LOGGER.info("Loaded mods {}", LOADED_MOD_IDS);
    }

    /**
     * The client part of loading (once per process, after the client exists): client setup and
     * the creative tab contents.
     */
    public static synchronized void loadClient() {
        loadCommon();
        if (clientLoaded) {
            return;
        }
        clientLoaded = true;
        postToModBuses(new FMLClientSetupEvent());
        ClientHost.setup();
        buildCreativeTabs();
    }

    private static void findMods(ClassLoader loader) {
        List<URL> tomls;
        try {
            tomls = new ArrayList<>(Collections.list(loader.getResources("META-INF/mods.toml")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Stand-ins of other mods (stubs' standin-mods/<id>/META-INF/mods.toml) are there only in
        // runs that ask for them: -Dstandin.mods=smallships,magistuarmory.
        for (String id : System.getProperty(STANDIN_MODS_PROPERTY, "").split(",")) {
            URL url = id.isBlank() ? null : loader.getResource("standin-mods/" + id.trim() + "/META-INF/mods.toml");
            if (url == null && !id.isBlank()) {
                LOGGER.warn("No stand-in mod {} (standin-mods/{}/META-INF/mods.toml)", id.trim(), id.trim());
            } else if (url != null) {
                tomls.add(url);
            }
        }
        for (URL url : tomls) {
            Path root = rootOf(url);
            for (String modId : readModIds(url)) {
                if (LOADED_MOD_IDS.contains(modId) && MODS.stream().anyMatch(m -> m.modId().equals(modId))) {
                    LOGGER.warn("Mod {} found twice, keeping the first ({})", modId, url);
                    continue;
                }
                LOADED_MOD_IDS.add(modId);
                MODS.add(new ModInfo(modId, root, new HostEventBus("mod:" + modId)));
                LOGGER.info("Found mod {} in {}", modId, root);
            }
        }
    }

    private static Path rootOf(URL url) {
        try {
            String s = url.toString();
            if (s.startsWith("jar:")) {
                return Paths.get(new URL(s.substring(4, s.indexOf("!/"))).toURI());
            }
            Path root = Paths.get(url.toURI()).getParent().getParent();
            // A stand-in mod's classes live in the class path root above standin-mods/<id>/.
            return s.contains("/standin-mods/") ? root.getParent().getParent() : root;
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot locate the class path root of " + url, e);
        }
    }

    /** The modId of each [[mods]] table of a mods.toml. */
    static List<String> readModIds(URL url) {
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> ids = new ArrayList<>();
        boolean inMods = false;
        // Only modId lines under a [[mods]] header are read, line by line, rather than the whole
        // TOML being parsed, so a modId written inline or across lines is not found, and the other
        // fields Forge checks, such as versions and dependencies, are ignored.
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) {
                inMods = line.equals("[[mods]]");
                continue;
            }
            if (inMods && line.startsWith("modId")) {
                int eq = line.indexOf('=');
                Object value = TomlConfig.parse("v=" + line.substring(eq + 1)).get("v");
                if (value instanceof String id) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static void constructMod(ModInfo mod, ClassLoader loader) {
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        scanRoot(mod.root(), modClasses, subscriberClasses);
        Class<?> modClass = null;
        for (String name : modClasses) {
            Class<?> c = loadQuietly(name, loader);
            Mod annotation = c == null ? null : c.getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(mod.modId())) {
                modClass = c;
            }
        }
        if (modClass == null) {
            LOGGER.warn("Mod {} has no @Mod class in {}", mod.modId(), mod.root());
        } else {
            try {
                MOD_INSTANCES.put(mod.modId(), modClass.getConstructor().newInstance());
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Failed to construct mod " + mod.modId(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + mod.modId(), e);
            }
        }
        for (String name : subscriberClasses) {
            Class<?> c = loadQuietly(name, loader);
            Mod.EventBusSubscriber sub = c == null ? null : c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(DIST)
                    || !(sub.modid().isEmpty() || sub.modid().equals(mod.modId()))) {
                continue;
            }
            LOGGER.debug("Auto-subscribing {} to {}", c.getName(), sub.bus());
            sub.bus().bus().get().register(c);
        }
    }

    private static Class<?> loadQuietly(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.warn("Cannot load {}: {}", name, e.toString());
            return null;
        }
    }

    /** Finds the classes of a class path root that carry @Mod / @EventBusSubscriber, from their bytes. */
    private static void scanRoot(Path root, List<String> modClasses, List<String> subscriberClasses) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                        String name = root.relativize(file).toString().replace('\\', '/');
                        classify(name, Files.readAllBytes(file), modClasses, subscriberClasses);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                classify(entry.getName(), in.readAllBytes(), modClasses, subscriberClasses);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void classify(String path, byte[] bytes, List<String> modClasses, List<String> subscriberClasses) {
        // Class files are searched as text for the annotation descriptor instead of being parsed
        // as Forge's scan does, so any class whose bytes hold the descriptor is listed, and the
        // getAnnotation checks in constructMod drop those that do not carry the annotation at
        // runtime.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        if (text.contains(MOD_DESC)) {
            modClasses.add(name);
        }
        if (text.contains(SUBSCRIBER_DESC)) {
            subscriberClasses.add(name);
        }
    }

    /** Fills the DeferredRegisters registry by registry, blocks and items first, as the game does. */
    private static void registryStep() {
        List<Object> order = List.of(HostRegistry.BLOCKS, HostRegistry.ITEMS, HostRegistry.SOUND_EVENTS,
                HostRegistry.ENTITY_TYPES, HostRegistry.MENU_TYPES);
        List<DeferredRegister<?>> remaining = new ArrayList<>(DEFERRED_REGISTERS);
        for (Object registry : order) {
            for (DeferredRegister<?> register : DEFERRED_REGISTERS) {
                if (register.getRegistry() == registry) {
                    register.fill();
                    remaining.remove(register);
                }
            }
        }
        for (DeferredRegister<?> register : remaining) {
            register.fill();
        }
    }

    /** Posts BuildCreativeModeTabContentsEvent for each tab key of CreativeModeTabs. */
    @SuppressWarnings("unchecked")
    private static void buildCreativeTabs() {
        Class<?> tabs;
        try {
            tabs = Class.forName("net.minecraft.world.item.CreativeModeTabs");
        } catch (ClassNotFoundException e) {
            return;
        }
        // Only the static ResourceKey fields of CreativeModeTabs get the event, so tabs the mods
        // register themselves get no BuildCreativeModeTabContentsEvent, unlike Forge, which posts
        // it for every tab.
        for (Field field : tabs.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ResourceKey.class) {
                continue;
            }
            try {
                field.setAccessible(true);
                ResourceKey<CreativeModeTab> key = (ResourceKey<CreativeModeTab>) field.get(null);
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
                postToModBuses(event);
                CREATIVE_TAB_CONTENTS.put(key, event.getEntries());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
