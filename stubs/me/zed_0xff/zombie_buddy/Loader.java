// Stand-in for ZombieBuddy, the game's Java-mod loader: reads a mod folder's mod.info, weaves each
// @Patch class of its javaPkgName into the game method it names (handed on to ByteBuddy, once a run)
// and runs <javaPkgName>.Main.main. The game's part of loading a mod, its sandbox options, is done here too.
package me.zed_0xff.zombie_buddy;

import static net.bytebuddy.matcher.ElementMatchers.named;

import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.commons.ClassRemapper;
import net.bytebuddy.jar.asm.commons.SimpleRemapper;
import net.bytebuddy.pool.TypePool;

import zombie.SandboxOptions;

public final class Loader {

    /** Patch.* annotation to its ByteBuddy Advice name */
    private static final Map<String, String> ADVICE = Map.of("OnEnter", "OnMethodEnter",
            "OnExit", "OnMethodExit", "This", "This", "Argument", "Argument", "Return", "Return");
    private static boolean woven;

    /** loads the mod in `modDir`: its sandbox options, its patches, then its Main */
    public static synchronized void load(Path modDir) throws Exception {
        Properties info = new Properties();
        try (Reader r = Files.newBufferedReader(modDir.resolve("mod.info"))) { info.load(r); }
        SandboxOptions.instance.load(modDir.resolve("media/sandbox-options.txt"));
        String pkg = info.getProperty("javaPkgName");
        ClassLoader cl = Loader.class.getClassLoader();
        if (!woven) {
            weave(patches(pkg, cl), cl);
            woven = true;
        }
        Class.forName(pkg + ".Main", true, cl).getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]);
    }

    /** the @Patch classes of the package, as compiled on the class path */
    private static List<Class<?>> patches(String pkg, ClassLoader cl) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        for (URL url : Collections.list(cl.getResources(pkg.replace('.', '/')))) {
            try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = f.getFileName().toString();
                    if (!name.endsWith(".class")) continue;
                    Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, cl);
                    if (c.isAnnotationPresent(Patch.class)) found.add(c);
                }
            }
        }
        return found;
    }

    /** weaves each patch class into its target with Advice, retransforming classes already loaded */
    private static void weave(List<Class<?>> patches, ClassLoader cl) throws Exception {
        ClassFileLocator classPath = ClassFileLocator.ForClassLoader.of(cl);
        AgentBuilder agent = new AgentBuilder.Default().disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly());
        for (Class<?> c : patches) {
            Patch p = c.getAnnotation(Patch.class);
            ClassFileLocator locator = new ClassFileLocator.Compound(
                    ClassFileLocator.Simple.of(c.getName(), toAdvice(classPath.locate(c.getName()).resolve())),
                    classPath);
            Advice advice = Advice.to(TypePool.Default.of(locator).describe(c.getName()).resolve(), locator);
            agent = agent.type(named(p.className()))
                    .transform((b, type, loader, module, domain) -> b.visit(advice.on(named(p.methodName()))));
        }
        agent.installOn(ByteBuddyAgent.install());
    }

    /** the class file with its Patch.* annotations renamed to ByteBuddy's Advice.* */
    private static byte[] toAdvice(byte[] classFile) {
        Map<String, String> names = new HashMap<>();
        ADVICE.forEach((from, to) -> names.put(Patch.class.getName().replace('.', '/') + "$" + from,
                Advice.class.getName().replace('.', '/') + "$" + to));
        ClassWriter out = new ClassWriter(0);
        new ClassReader(classFile).accept(new ClassRemapper(out, new SimpleRemapper(names)), 0);
        return out.toByteArray();
    }

    private Loader() {}
}
