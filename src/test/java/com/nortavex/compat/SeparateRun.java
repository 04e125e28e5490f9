package com.nortavex.compat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs a static {@code scenario(Path worldDir)} method of a test class in a game run of its own:
 * a class loader of its own holding the host, the mod and the test classes, so the host loads the
 * mod anew with the given system properties (e.g. {@code standin.mods}, which other mods'
 * stand-ins this run has). Runs with the same properties share one loader (one game start), as
 * the tests of the main run share theirs. The test JVM's own loaded mod is untouched.
 */
public final class SeparateRun {
    private SeparateRun() {
    }

    private static final Map<Map<String, String>, URLClassLoader> RUNS = new HashMap<>();

    public static void run(Map<String, String> properties, Class<?> owner, String method, Path worldDir) throws Throwable {
        Map<String, String> previous = new HashMap<>();
        properties.forEach((key, value) -> previous.put(key, System.setProperty(key, value)));
        Thread thread = Thread.currentThread();
        ClassLoader previousContext = thread.getContextClassLoader();
        try {
            URLClassLoader loader = RUNS.get(properties);
            if (loader == null) {
                loader = new URLClassLoader(classPath(owner), ClassLoader.getPlatformClassLoader());
                RUNS.put(Map.copyOf(properties), loader);
            }
            thread.setContextClassLoader(loader);
            Method scenario = Class.forName(owner.getName(), true, loader).getDeclaredMethod(method, Path.class);
            scenario.setAccessible(true);
            scenario.invoke(null, worldDir);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previousContext);
            previous.forEach((key, value) -> {
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
        }
    }

    /** The class path this test runs with: its class loaders' URLs and java.class.path. */
    private static URL[] classPath(Class<?> owner) throws MalformedURLException {
        Set<URL> urls = new LinkedHashSet<>();
        for (ClassLoader l = owner.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                urls.addAll(java.util.List.of(u.getURLs()));
            }
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isBlank()) {
                urls.add(Path.of(entry).toUri().toURL());
            }
        }
        return urls.toArray(URL[]::new);
    }
}
