package com.renreria.mate.host;

import com.renreria.stubserver.StubServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;

/**
 * The app's start command: starts the stand-in server, then runs the app the way Android would,
 * with Robolectric as the host ({@link AppHost}), following the action file given as the first
 * argument. See README.md for the file's format. The action {@code clear-data} is the system's
 * "Clear storage": the app's process ends with its data, and the lines after it run in a new
 * process (a fresh Robolectric host in a class loader of its own) that opens the launcher again.
 */
public class Start {

    static final String CLEAR_DATA = "clear-data";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Start <action file>");
            System.exit(2);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = new StubServer();
        server.start(0);
        boolean ok = true;
        int processes = 0;
        List<String> segment = new ArrayList<>();
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i <= lines.size(); i++) {
            if (i < lines.size() && !lines.get(i).trim().equals(CLEAR_DATA)) {
                segment.add(lines.get(i));
                continue;
            }
            File actions = File.createTempFile("actions", ".txt");
            Files.write(actions.toPath(), segment, StandardCharsets.UTF_8);
            System.setProperty(AppHost.ACTIONS, actions.getPath());
            ok &= run(processes++ == 0 ? Start.class.getClassLoader() : freshProcess());
            // An older version's install is found by the first process only.
            System.clearProperty(OlderInstall.PROPERTY);
            segment.clear();
            if (i < lines.size()) {
                System.out.println("> " + CLEAR_DATA);
                System.out.println("[host] app data cleared; the launcher opens again");
            }
        }
        server.stop();
        // Robolectric leaves a non-daemon looper thread behind.
        System.exit(ok ? 0 : 1);
    }

    /** Runs the host in the given class loader (a process of the app). */
    private static boolean run(ClassLoader loader) throws Exception {
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> core = loader.loadClass(JUnitCore.class.getName());
        Object result = core.getMethod("run", Class[].class).invoke(core.getConstructor().newInstance(),
                (Object) new Class<?>[]{loader.loadClass(AppHost.class.getName())});
        for (Object failure : (List<?>) result.getClass().getMethod("getFailures").invoke(result)) {
            System.out.println("[host] failed: " + failure.getClass().getMethod("getTrace").invoke(failure));
        }
        return (Boolean) result.getClass().getMethod("wasSuccessful").invoke(result);
    }

    /** A class loader of its own: new app state and a new data folder, the server left running. */
    private static ClassLoader freshProcess() {
        ClassLoader parent = Start.class.getClassLoader();
        List<URL> urls = new ArrayList<>();
        if (parent instanceof URLClassLoader) {
            urls.addAll(List.of(((URLClassLoader) parent).getURLs()));
        }
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(path).toURI().toURL());
            } catch (java.net.MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}
