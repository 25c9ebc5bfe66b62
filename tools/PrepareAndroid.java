// Build step run by Maven (exec, generate-sources): puts the AARs on the class path, compiles
// src/main/res with every AAR's res through Debian's aapt, writes R sources and the
// properties Robolectric reads. Usage: java PrepareAndroid.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final String APP_PACKAGE = "meldetix.fittofit";
    static Path target;

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath();
        target = project.resolve("target");
        Path gen = target.resolve("generated-sources/android");
        Path resOut = target.resolve("aar-res");
        // Both output trees are cleared first, so resources or R sources left by an earlier run
        // cannot outlive the AAR that produced them.
        deleteTree(resOut);
        deleteTree(gen);
        // Every AAR sits in aar/test; those whose file name also appears in aar/main are
        // main-scope. Only those contribute resources, a package and R symbols, while the rest
        // only add classes to test-classes.
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<Path> resDirs = new ArrayList<>(List.of(project.resolve("src/main/res")));
        Map<String, Set<String>> libSymbols = new TreeMap<>();
        for (Path aar : list(target.resolve("aar/test"))) {
            boolean main = mainAars.contains(aar.getFileName().toString());
            Path classes = target.resolve(main ? "classes" : "test-classes");
            // The file name without .aar names this AAR's folder under aar-res, so two AARs never
            // mix their res trees.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Both the AAR's classes.jar and any jar under libs/ are unpacked straight
                    // into the class output folder.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (main && n.equals("AndroidManifest.xml")) {
                        // The package is taken from the first package="..." attribute in the
                        // manifest text; an AAR without one gets no R class below.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (main && n.startsWith("res/") && !e.isDirectory() && !aboveV29(n)) {
                        Path out = resOut.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is decoded and rewritten; other resources, such as images, are
                        // copied byte for byte.
                        if (n.endsWith(".xml")) data = rewrite(n, new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    }
                }
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (main && pkg != null && rtxt != null) {
                    // AARs that declare the same package share one set, so their symbol types
                    // merge into one generated R.
                    Set<String> types = libSymbols.computeIfAbsent(pkg, k -> new TreeSet<>());
                    for (String line : read(zip.getInputStream(rtxt)).split("\n"))
                        if (!line.isBlank()) types.add(line.split(" ")[1]);
                }
            }
            // The project's res stays first in resDirs, followed by the AARs in sorted file-name
            // order, so aapt always gets its -S folders in the same order.
            if (Files.isDirectory(resOut.resolve(name).resolve("res"))) resDirs.add(resOut.resolve(name).resolve("res"));
        }
        // The subList skips index 0, which is the project's own res, so macro inlining only edits
        // the extracted AAR copies.
        inlineMacros(resDirs.subList(1, resDirs.size()));

        Path apkDir = target.resolve("android");
        Files.createDirectories(apkDir);
        Files.createDirectories(gen);
        // -m puts R.java under package folders in gen, and --output-text-symbols writes R.txt into
        // apkDir next to resources.ap_.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", gen.toString(), "--output-text-symbols", apkDir.toString(),
                "-F", apkDir.resolve("resources.ap_").toString()));
        for (Path dir : resDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero aapt exit aborts the build before any R source or properties file is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The library classes read their R fields through classes that extend the app's R classes.
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Removing final lets the per-library R classes below extend the app's R inner classes.
        Files.writeString(appR, Files.readString(appR).replace("public static final class", "public static class"));
        for (Map.Entry<String, Set<String>> lib : libSymbols.entrySet()) {
            // Skipped so an AAR declaring the app's own package cannot overwrite the R.java that
            // aapt generated.
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            // Each library type, e.g. string, becomes "public static class string extends
            // <app>.R.string {}", so lib.R.string.x resolves to the app's field.
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
            for (String type : lib.getValue())
                src.append("  public static class ").append(type).append(" extends ").append(APP_PACKAGE)
                        .append(".R.").append(type).append(" {}\n");
            Path out = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
        }

        // The file goes under test-classes so it is on the test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apkDir.resolve("resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Folders qualified above -v29 hold what Debian's aapt (API 29) cannot read. */
    static boolean aboveV29(String entry) {
        // "res/values-v31/values.xml" gives 31 > 29 and is dropped; "res/values-v21/" or an
        // unqualified "res/values/" is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    /** Rewrites what aapt1 rejects in AAR resources into forms it accepts. */
    static String rewrite(String entry, String xml) {
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
        // Percent-valued dimens such as "50%" are turned into generic items of type dimen.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // android:lStar is turned into a local float attr named android_lStar.
        xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // Format attributes are stripped from attrs named android:..., whichever side of the name
        // they stand on.
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
        // In layouts every @id/ reference becomes @+id/, so an id used there is also declared
        // there.
        if (entry.contains("/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    /** Material's values hold macros: their references are replaced by the macro's value. */
    static void inlineMacros(List<Path> dirs) throws IOException {
        Map<String, String> macros = new HashMap<>();
        // The leading \s* means removing a definition also removes its indentation and preceding
        // line break.
        Pattern def = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files = new ArrayList<>();
        for (Path dir : dirs) try (Stream<Path> s = Files.walk(dir)) {
            s.filter(f -> f.toString().endsWith(".xml")).forEach(files::add);
        }
        for (Path f : files) {
            // All definitions from every file are gathered before any rewrite, so a reference may
            // use a macro defined in another file; a repeated name keeps the last one read.
            Matcher m = def.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String xml = Files.readString(f);
            // Files without the word macro are never rewritten.
            if (!xml.contains("macro")) continue;
            xml = def.matcher(xml).replaceAll("");
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(macros.get(m.group(1))));
            Files.writeString(f, m.appendTail(out).toString());
        }
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // && binds before ||, so directories and META-INF entries are skipped, except those
            // under META-INF/services/.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads the ZipInputStream only to the end of the current entry;
            // REPLACE_EXISTING lets a later jar overwrite a class of the same name.
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "UTF-8");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting makes the AAR order, and with it the -S order, the same on every run.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(f -> f.getFileName().toString()).collect(Collectors.toSet());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parent, so each folder is empty when it is
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
