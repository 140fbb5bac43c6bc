import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build tool, run by the JDK's source launcher from Maven (no compile step).
 *
 * Aapt DEPSOUT MANIFEST APPRES GEN APK: links the app's res with every AAR's res (as AarTool unpacked
 * them into DEPSOUT) against Debian's framework-res.apk into the resource APK that Robolectric loads,
 * and writes R.java for the app and for each library package. The app's res comes first and wins.
 */
public class Aapt {
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        aapt(new File(args[0]), new File(args[1]), new File(args[2]), new File(args[3]), new File(args[4]));
    }

    static void aapt(File depsOut, File manifest, File appRes, File gen, File apk) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.getPath(), "-I", FRAMEWORK_RES,
                "-J", gen.getPath(), "-F", apk.getPath(), "-A", new File(depsOut, "assets").getPath()));
        if (appRes.isDirectory()) {
            cmd.add("-S");
            cmd.add(appRes.getPath());
        }
        File[] libs = new File(depsOut, "aar-res").listFiles();
        List<File> sorted = new ArrayList<>(Arrays.asList(libs));
        sorted.sort(null);
        for (File lib : sorted) {
            cmd.add("-S");
            cmd.add(lib.getPath());
        }
        cmd.add("--extra-packages");
        cmd.add(new String(Files.readAllBytes(new File(depsOut, "packages.txt").toPath()), StandardCharsets.UTF_8));
        gen.mkdirs();
        apk.getParentFile().mkdirs();
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

}
