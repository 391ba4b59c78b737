// Build step run by Maven in generate-sources (a JDK single-file program): puts the AARs' classes on
// the class path, links src/main/res with Debian's aapt2 against framework-res.apk, generates the
// libraries' R classes, pins every resource to the id the committed R.java files give it, and writes
// Robolectric's test_config.properties.
// Arguments: <project dir> <file listing the resolved AARs> <framework-res.apk>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Prepares resources in a fixed order of steps, all run from main, which passes state between them
 * only through files under target. First it unpacks each AAR once, marked by a stamp file, and
 * compiles each non-empty resource directory to a flat zip that is reused on later runs. Next it
 * recompiles the app's own resources on every run and writes stable ids from the committed R
 * files. It then links every zip with the app's last. Finally rIds reads the app R that aapt2
 * generates and checks it against those ids: any id that moved aborts the build before the test
 * config is written.
 */
public class PrepareAndroid {
    static final String APP_PACKAGE = "com.melritia.captureit";
    /**
     * Paths are relative to src/main/java. committedIds merges all of them, so two files giving
     * one resource different ids is an error.
     */
    static final String[] COMMITTED_R = {"com/melritia/captureit/R.java", "com/melritia/libuic8/R.java",
            "com/melritia/libcentric8/R.java"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path aarDir = target.resolve("aar");
        Path flat = target.resolve("aapt2-flat");
        Path rDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("captureit-resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(flat);

        List<String> aars = new ArrayList<>();
        // trim drops a trailing newline before the split on the platform path separator, and
        // entries that are not AARs (such as plain jars) are skipped.
        for (String s : Files.readString(Paths.get(args[1])).trim().split(File.pathSeparator)) {
            if (s.endsWith(".aar")) aars.add(s);
        }
        // Sorting makes the unpack order and the -R order of the link step independent of how the
        // listing was ordered.
        Collections.sort(aars);

        List<Path> resZips = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String aar : aars) {
            // The name is used for both the unpack directory and the flat zip, e.g.
            // "core-1.9.0.aar" becomes "core-1.9.0".
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarDir.resolve(name);
            Path stamp = out.resolve(".done");
            // The stamp is written only after unpackAar returns, so an interrupted unpack has no
            // stamp and is redone from scratch on the next run.
            if (!Files.exists(stamp)) {
                unpackAar(Paths.get(aar), out, classes);
                Files.writeString(stamp, "");
            }
            Path res = out.resolve("res");
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path zip = flat.resolve(name + ".zip");
                // An existing flat zip is reused without checking the res directory again. It is
                // keyed only by the AAR name.
                if (!Files.exists(zip)) aapt2("compile", "--dir", res.toString(), "-o", zip.toString());
                resZips.add(zip);
                // The TreeSet removes duplicate packages and sorts them, so --extra-packages is
                // the same on every run.
                if (pkg != null && !pkg.startsWith("com.melritia")) packages.add(pkg);
            }
        }

        Path appZip = flat.resolve("app.zip");
        // Deleting the zip first means no stale app zip remains when src/main/res has been
        // removed.
        Files.deleteIfExists(appZip);
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            aapt2("compile", "--dir", appRes.toString(), "-o", appZip.toString());
            resZips.add(appZip);
        }

        Map<String, Integer> committed = committedIds(base.resolve("src/main/java"));
        Path stableIds = target.resolve("stable-ids.txt");
        StringBuilder sb = new StringBuilder();
        // Each line reads "package:type/name = 0xhex". For example, string/app_name at 0x7f0a0001
        // gives "…:string/app_name = 0x7f0a0001". The TreeMap keeps the lines sorted.
        for (Map.Entry<String, Integer> e : committed.entrySet()) {
            sb.append(APP_PACKAGE).append(':').append(e.getKey()).append(" = 0x")
                    .append(Integer.toHexString(e.getValue())).append('\n');
        }
        Files.writeString(stableIds, sb.toString());

        // Clearing rDir keeps R files of packages that are no longer listed out of the generated
        // sources.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> link = new ArrayList<>(List.of("link", "-o", apk.toString(), "-I", args[2],
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--auto-add-overlay", "--no-version-vectors", "--java", rDir.toString(),
                "--stable-ids", stableIds.toString(), "--extra-packages", String.join(":", packages)));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            link.add("-A");
            link.add(assets.toString());
        }
        for (Path zip : resZips) {
            link.add("-R");
            link.add(zip.toString());
        }
        aapt2(link.toArray(new String[0]));

        // aapt2's R of the app package stays out: the committed R.java files are compiled. Check first
        // that every resource written kept the id they give it.
        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Map<String, Integer> linked = rIds(Files.readString(appR));
        List<String> moved = new ArrayList<>();
        for (Map.Entry<String, Integer> e : linked.entrySet()) {
            Integer want = committed.get(e.getKey());
            // Only resources present in both maps are compared. A resource that exists only in the
            // linked output can take any id.
            if (want != null && !want.equals(e.getValue())) moved.add(e.getKey());
        }
        if (!moved.isEmpty()) {
            throw new IllegalStateException("resources whose id differs from the committed R.java: " + moved);
        }
        Files.delete(appR);

        // Robolectric looks up com/android/tools/test_config.properties on the test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static void unpackAar(Path aar, Path out, Path classes) throws IOException {
        // Only this AAR's directory is wiped. The shared classes directory is not, so a class with
        // the same name in a later AAR overwrites an earlier one.
        deleteTree(out);
        Files.createDirectories(out);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Jars go to the shared class directory, resources and the manifest go to the
                // unpack directory, and all other entries are ignored.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzipClasses(in, classes);
                    }
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                    Path p = out.resolve(n);
                    Files.createDirectories(p.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // androidx.core declares android:lStar (API 31), which framework-res.apk (API 29) lacks: it
        // becomes an app attr whose R field keeps the name core's classes read.
        Path values = out.resolve("res/values/values.xml");
        if (Files.exists(values)) {
            String v = Files.readString(values);
            // Only that exact self-closing form is replaced, and the file is rewritten only when
            // the text changed.
            String w = v.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            if (!v.equals(w)) Files.writeString(values, w);
        }
    }

    static void unzipClasses(InputStream jar, Path classes) throws IOException {
        // The stream is not closed here; the caller's try-with-resources closes the underlying
        // entry stream.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Skipping META-INF stops each jar's manifest and signature files from overwriting
            // each other in the shared directory.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path p = classes.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Only the first package attribute in the raw text is taken, and null means the package is
        // not added.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) {
            // A directory holding only subdirectories counts as empty.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    // type/name -> id, from the committed R.java files (both of their forms: "name = id;" in the
    // declaration or in a static block). Styleables are arrays, not resources.
    static Map<String, Integer> committedIds(Path src) throws IOException {
        Map<String, Integer> ids = new TreeMap<>();
        for (String r : COMMITTED_R) {
            Map<String, Integer> one = rIds(Files.readString(src.resolve(r)));
            for (Map.Entry<String, Integer> e : one.entrySet()) {
                // The same key with the same id in several files is allowed.
                Integer old = ids.put(e.getKey(), e.getValue());
                if (old != null && !old.equals(e.getValue())) {
                    throw new IllegalStateException("committed R files disagree on " + e.getKey());
                }
            }
        }
        return ids;
    }

    static Map<String, Integer> rIds(String java) {
        Map<String, Integer> ids = new TreeMap<>();
        // Each class body is taken as the text from just after its opening brace to the next class
        // header, or to the end of the file, so the parsing never tracks braces.
        Matcher type = Pattern.compile("static final class (\\w+) \\{").matcher(java);
        List<int[]> spans = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (type.find()) {
            names.add(type.group(1));
            spans.add(new int[]{type.end(), 0});
        }
        for (int i = 0; i < spans.size(); i++) {
            int end = i + 1 < spans.size() ? spans.get(i + 1)[0] : java.length();
            String t = names.get(i);
            if (t.equals("styleable")) continue;
            // Matches assignments in both declarations and static blocks, in hex or decimal, e.g.
            // "app_name = 0x7f0a0001;".
            Matcher f = Pattern.compile("(\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(java.substring(spans.get(i)[0], end));
            while (f.find()) {
                String v = f.group(2);
                // parseUnsignedInt keeps ids with the top bit set from overflowing, and the
                // decimal pattern has no sign.
                int id = v.startsWith("0x") ? Integer.parseUnsignedInt(v.substring(2), 16) : Integer.parseInt(v);
                // Only package id 0x7f is kept, e.g. 0x7f0a0001 >>> 24 is 0x7f, so framework ids
                // such as 0x0101xxxx are dropped.
                if ((id >>> 24) == 0x7f) ids.put(t + "/" + f.group(1), id);
            }
        }
        return ids;
    }

    static void aapt2(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add("aapt2");
        cmd.addAll(Arrays.asList(args));
        // inheritIO sends aapt2's messages straight to the build output.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt2 " + args[0] + " failed");
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse order puts children before parents, e.g. a/b/c before a/b before a, so each
            // directory is empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
