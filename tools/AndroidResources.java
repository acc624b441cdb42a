// Build step run by Maven before compiling (no Gradle and no Android SDK here): unpacks the AARs
// that maven-dependency-plugin copied to target/aars, runs Debian's aapt over this app's and the
// libraries' resources, writes each library's R class, extracts the AARs' classes and writes
// Robolectric's test_config.properties. Usage: java tools/AndroidResources.java <target dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    // aapt takes the first -S that defines a resource: dependents come before their dependencies
    static final List<String> RES_ORDER = List.of("material", "appcompat", "appcompat-resources",
            "fragment", "constraintlayout", "coordinatorlayout", "recyclerview", "viewpager2",
            "transition", "cardview", "annotation-experimental", "core", "lifecycle-runtime",
            "lifecycle-viewmodel", "savedstate");
    /**
     * Passed with -I, so framework ids resolve without being packaged into this app's resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = target.getParent();
        Path unpacked = target.resolve("aar-unpacked");
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);

        // TreeMap keeps the artifact names sorted, so libraries missing from RES_ORDER follow in
        // alphabetical order.
        Map<String, Path> libs = new TreeMap<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            Path dir = unpacked.resolve(artifact(aar));
            unzip(aar, dir);
            libs.put(artifact(aar), dir);
            extractClasses(dir, target.resolve("classes"));
        }
        // Test-scoped AARs already unpacked as main are skipped. The rest supply only test
        // classes, and their resources never reach aapt.
        for (Path aar : list(target.resolve("aars/test"))) {
            if (libs.containsKey(artifact(aar))) continue;
            Path dir = unpacked.resolve(artifact(aar));
            unzip(aar, dir);
            extractClasses(dir, target.resolve("test-classes"));
        }

        List<String> ordered = new ArrayList<>();
        RES_ORDER.stream().filter(libs::containsKey).forEach(ordered::add);
        libs.keySet().stream().filter(n -> !ordered.contains(n)).forEach(ordered::add);
        // The app's res folder is the first -S, so its definitions win over every library's.
        // --auto-add-overlay lets later folders add resources the earlier ones lack, and -m
        // creates package directories for the -J output.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (String name : ordered) {
            Path res = libs.get(name).resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path fixed = target.resolve("aar-res/" + name);
            copyRes(res, fixed);
            cmd.add("-S");
            cmd.add(fixed.toString());
        }
        // -J receives this app's R.java, -F the resource package Robolectric loads, and
        // --output-text-symbols the R.txt read below.
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", symbols.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops the build before any library R class is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Library R classes take the ids of this one aapt run
        Map<String, String> ids = new HashMap<>();
        // R.txt lines read "type resType name value", such as int[] styleable ActionBar { … }. The
        // limit of 4 keeps an array value whole in the last part. The key is "resType name".
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        // Fields are grouped by the package in each library's manifest, so libraries sharing a
        // package merge into one class. Values come from the merged run, so the app and the
        // libraries agree on each id. Names that the merged run lacks are dropped.
        for (Path dir : libs.values()) {
            Path rtxt = dir.resolve("R.txt");
            if (!Files.exists(rtxt)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            Map<String, Map<String, String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4 || !ids.containsKey(p[1] + " " + p[2])) continue;
                types.computeIfAbsent(p[1], k -> new TreeMap<>())
                        .put(p[2], p[0] + " " + p[2] + " = " + ids.get(p[1] + " " + p[2]));
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : packages.entrySet()) {
            if (pkg.getValue().isEmpty()) continue;
            // Nested classes are made per resource type, with fields sorted by name through the
            // TreeMaps.
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                sb.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) {
                    sb.append("        public static final ").append(field).append(";\n");
                }
                sb.append("    }\n");
            }
            Path out = gen.resolve(pkg.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n"));
        }

        // Robolectric reads this file from the test classpath to find the manifest, the resource
        // package and the app package for R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=net.obdeno.dns\n");
    }

    /**
     * A missing directory counts as empty, so a build without test AARs still runs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    // material-1.4.0.aar -> material
    static String artifact(Path aar) {
        // The leftmost dash followed by a digit starts the version, so lifecycle-runtime-2.3.1.aar
        // gives lifecycle-runtime and core-1.5.0-rc01.aar gives core. A name without a version
        // keeps its .aar suffix.
        return aar.getFileName().toString().replaceFirst("-\\d[^-]*(-[^-]*)?\\.aar$", "");
    }

    static void unzip(Path zip, Path dir) throws IOException {
        unzip(new FileInputStream(zip.toFile()), dir);
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dir, such as names with "..", are skipped.
                // Directory entries are skipped too, because parents are created for each file.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Every jar is unpacked into one directory, so a same-named entry from a later jar replaces an
     * earlier one. An AAR without classes.jar contributes only its libs.
     */
    static void extractClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>(List.of(aarDir.resolve("classes.jar")));
        Path libsDir = aarDir.resolve("libs");
        if (Files.isDirectory(libsDir)) {
            try (Stream<Path> s = Files.list(libsDir)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) unzip(jar, classes);
        }
    }

    // The three changes aapt v10 needs in newer library resources
    static void copyRes(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                if (!f.toString().endsWith(".xml")) {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String xml = Files.readString(f);
                // In values folders, an <id> tag becomes the generic id item, and any format is
                // dropped from <attr> entries that redeclare an android: attribute, whether it
                // comes before or after the name.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    xml = xml.replaceAll("<id name=", "<item type=\"id\" name=")
                            .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                            .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1");
                } else {
                    // Other XML turns @id references into @+id, so an id that is used but never
                    // declared is created.
                    xml = xml.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(out, xml);
            }
        }
    }
}
