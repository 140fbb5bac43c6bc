/*
 * Turns a directory of dependency jars and AARs into inputs for a resource link step and a class
 * jar. merge clears the class, resource and asset output trees, then visits the dependencies in
 * sorted name order. Jars and the jars inside each AAR are unpacked into one class tree, where the
 * first copy of a class wins. Each AAR's res/ is copied, with XML rewritten by fixXml, into a
 * directory named after the AAR, and its assets are copied into one shared tree. Package names
 * read from the manifests are written to packages.txt. An AAR that needsJetifier reports as using
 * the old support library is first rewritten by jetify into OUT/jetified and read from there.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build tool, run by the JDK's source launcher from Maven (no compile step).
 *
 * AarTool DEPS OUT: for every AAR and jar in DEPS (AARs that still use the old support library are first
 * rewritten to androidx by jetifier), the classes go to OUT/classes (this module's jar), each AAR's res/
 * to OUT/aar-res/NAME (with the fixes aapt v1 needs), assets/ to OUT/assets and its package to
 * OUT/packages.txt, which Aapt.java then links.
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        merge(new File(args[0]), new File(args[1]));
    }

    /**
     * The jetified directory is not cleared here, because jetify removes each of its own outputs
     * before rewriting it.
     */
    static void merge(File deps, File out) throws Exception {
        File classes = new File(out, "classes");
        File res = new File(out, "aar-res");
        File assets = new File(out, "assets");
        File jetified = new File(out, "jetified");
        deleteTree(classes.toPath());
        deleteTree(res.toPath());
        deleteTree(assets.toPath());
        res.mkdirs();
        assets.mkdirs();
        jetified.mkdirs();
        // DEPS must be an existing directory, since listFiles gives null otherwise and addAll then
        // throws.
        File[] files = deps.listFiles();
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, files);
        // Sorting fixes the order across runs, because unzipClasses keeps the first copy of a
        // duplicate class and packages.txt lists packages in the order they are seen.
        Collections.sort(sorted);
        // Keeps the packages in first-seen order and drops any package that two AARs share.
        Set<String> packages = new LinkedHashSet<>();
        for (File f : sorted) {
            String name = f.getName();
            if (name.endsWith(".jar")) {
                unzipClasses(Files.readAllBytes(f.toPath()), classes);
            } else if (name.endsWith(".aar")) {
                File aar = needsJetifier(f) ? jetify(f, new File(jetified, name)) : f;
                // Strips ".aar", so "foo-1.0.aar" puts its resources under aar-res/foo-1.0/ and
                // each library keeps a separate resource directory.
                String base = name.substring(0, name.length() - 4);
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) {
                            continue;
                        }
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Takes both the AAR's main classes.jar and any nested jar under libs/.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzipClasses(data, classes);
                        } else if (n.startsWith("res/")) {
                            if (n.endsWith(".xml")) {
                                data = fixXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            }
                            // res/values/x.xml is written to aar-res/NAME/values/x.xml. Files
                            // other than XML are copied byte for byte.
                            write(new File(res, base + "/" + n.substring(4)), data);
                        } else if (n.startsWith("assets/")) {
                            // All AARs share one assets tree, and write overwrites, so a later
                            // AAR's file replaces an earlier one at the same path.
                            write(new File(assets, n.substring(7)), data);
                        } else if (n.equals("AndroidManifest.xml")) {
                            // Takes the first package="..." in the manifest text. A manifest
                            // without one adds nothing.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
                            if (m.find()) {
                                packages.add(m.group(1));
                            }
                        }
                    }
                }
            }
        }
        // Packages are joined with ':', for example "a.b:c.d". An empty set writes an empty file.
        Files.write(new File(out, "packages.txt").toPath(), String.join(":", packages).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns false when there is no classes.jar, or as soon as any entry lies under androidx/.
     * Otherwise it returns true only if some class file mentions android/support/.
     */
    static boolean needsJetifier(File aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry classesJar = zip.getEntry("classes.jar");
            if (classesJar == null) {
                return false;
            }
            boolean support = false;
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(classesJar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.getName().startsWith("androidx/")) {
                        return false;
                    }
                    if (!support && e.getName().endsWith(".class")) {
                        // ISO-8859-1 maps each byte to one char, so the class bytes can be
                        // searched for the name without decoding errors. Once a match is found,
                        // later classes are not read, but their names are still checked for
                        // androidx/.
                        support = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("android/support/");
                    }
                }
            }
            return support;
        }
    }

    static File jetify(File from, File to) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
        // Removes any copy from an earlier run before the processor writes the new one.
        to.delete();
        processor.transform2(Collections.singleton(new FileMapping(from, to)), true, false);
        return to;
    }

    /** The three text fixes that aapt v1 needs in library resources. */
    static String fixXml(String xml) {
        // Rewrites <id name="x"/> as <item type="id" name="x"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Matches each <attr ...> start tag whose name is in the android: namespace.
        Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Drops format from the matched tag, so <attr name="android:textColor"
            // format="color"/> becomes <attr name="android:textColor"/>. quoteReplacement keeps
            // any $ or \ in the tag from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        }
        xml = m.appendTail(sb).toString();
        // Turns "@id/x" references into "@+id/x", so the link step creates ids that no resource
        // declares.
        return xml.replace("\"@id/", "\"@+id/");
    }

    static void unzipClasses(byte[] jar, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Skips jar metadata and module descriptors, which do not belong in the merged
                // class tree.
                if (e.isDirectory() || n.startsWith("META-INF/") || n.equals("module-info.class")) {
                    continue;
                }
                File f = new File(dir, n);
                // The first jar to supply a path keeps it, and later duplicates are ignored.
                if (!f.exists()) {
                    write(f, in.readAllBytes());
                }
            }
        }
    }

    /**
     * Creates missing parent directories, then replaces any existing file.
     */
    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            try (var walk = Files.walk(p)) {
                // Reverse path order visits children before their parent directories, so each
                // directory is empty when it is deleted.
                walk.sorted(Collections.reverseOrder()).forEach(x -> x.toFile().delete());
            }
        }
    }
}
