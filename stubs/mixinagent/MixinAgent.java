// Stand-in for the mod loader's part: applies the project's mixins to the stand-in game classes.
// Not part of the project itself.
package mixinagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class MixinAgent {
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "mixinagent/", "org/spongepowered/", "org/objectweb/asm/",
        "com/google/", "org/lwjgl/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/",
    };

    public static void premain(String args, Instrumentation inst) {
        // no refmap, no obfuscation: names are used as written
        System.setProperty("mixin.env.disableRefMap", "true");

        MixinBootstrap.init();
        Mixins.addConfiguration("ldlib2.mixins.json");
        AgentMixinService service = (AgentMixinService) MixinService.getService();
        service.gotoPhase(Phase.INIT);
        service.gotoPhase(Phase.DEFAULT);

        IMixinTransformer transformer = service.createTransformer();
        ClassLoader appLoader = ClassLoader.getSystemClassLoader();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Unlike a mod loader, which transforms classes through its own class loader, this
                // agent hooks JVM instrumentation and passes only classes defined by the system
                // class loader, outside the SKIPPED prefixes, to Mixin; returning null keeps the
                // original bytes.
                if (loader != appLoader || name == null || skipped(name)) {
                    return null;
                }
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), className, bytes);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
