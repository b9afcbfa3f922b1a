/*
 * Loads every compiled main class through MicroEmulator's MIDletClassLoader and fails with a list
 * of every class it cannot load. The test walks target/classes and turns each .class path into a
 * binary class name. It then configures the loader with relaxed delegation and that directory as
 * its URL. It loads each name without initialising it and collects the failures, so one run
 * reports them all.
 */
package harness;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * The README start command loads the game classes through MicroEmulator's MIDletClassLoader, whose 2008 ASM
 * rewrite fails on lambdas and method references; the tests run on the system class loader and would not see it.
 */
public class MIDletClassLoaderCompatTest {

    @Test
    public void allMainClassesLoadUnderMIDletClassLoader() throws Exception {
        // The path is relative to the working directory, where the build writes compiled main
        // classes, not test classes.
        Path root = Paths.get("target/classes");
        List<String> names;
        try (Stream<Path> s = Files.walk(root)) {
            // A path such as game/STA.class becomes the binary name game.STA.
            names = s.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""))
                    .collect(Collectors.toList());
        }
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        MIDletClassLoaderConfig cfg = new MIDletClassLoaderConfig();
        // With relaxed delegation, the loader is configured before the classes directory is added.
        cfg.setDelegationType("relaxed");
        loader.configure(cfg, false);
        loader.addURL(root.toUri().toURL());
        List<String> failures = new ArrayList<>();
        for (String n : names) {
            try {
                // Passing false loads and links the class without running its static initialisers,
                // so game start-up code does not run here.
                Class.forName(n, false, loader);
            } catch (Throwable t) {
                failures.add(n + ": " + t);
            }
        }
        // Without this check, an empty or missing classes directory would pass with no failures.
        assertTrue("no classes found", !names.isEmpty());
        assertTrue("classes MicroEmulator cannot load:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
