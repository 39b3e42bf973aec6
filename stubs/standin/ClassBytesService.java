/* Stand-in host launcher part: a Mixin service that only serves class bytes from the classpath. Not part of the mod. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * MixinService.getService().getBytecodeProvider().getClassNode(name) is all the mod's plugins ask
 * of Mixin; this service answers it with the stand-in classes' bytes (no transformation, no game).
 * install() puts it into Mixin's service holder, as a launcher's own service would be found.
 */
public final class ClassBytesService implements IMixinService, IClassBytecodeProvider {
    /**
     * Mixin finds its service itself through Java's ServiceLoader, whereas this writes one into
     * the private field of MixinService's singleton by reflection. It replaces whatever service is
     * there unless that is already a ClassBytesService.
     */
    public static synchronized void install() throws ReflectiveOperationException {
        Method instance = MixinService.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field service = MixinService.class.getDeclaredField("service");
        service.setAccessible(true);
        Object holder = instance.invoke(null);
        if (!(service.get(holder) instanceof ClassBytesService)) service.set(holder, new ClassBytesService());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public InputStream getResourceAsStream(String name) { return ClassBytesService.class.getClassLoader().getResourceAsStream(name); }
    @Override public String getName() { return "stand-in class bytes"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return null; }
    @Override public void offer(IMixinInternal internal) { }
    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return null; }
    @Override public IClassProvider getClassProvider() { return null; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return null; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    /**
     * Always reports CLIENT, whatever side the host runs as.
     */
    @Override public String getSideName() { return "CLIENT"; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return null; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return null; }
    @Override public ILogger getLogger(String name) { return null; }
}
