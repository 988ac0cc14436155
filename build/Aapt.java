/*
 * Turns AAR libraries into inputs for one aapt run. main copies each AAR's classes into
 * target/classes and its resources into target/aar-res/<name>, while it builds one aapt command
 * list and a list of library packages. rewrite then edits the copied XML in place. extension
 * builds a small package of newer framework ids. run executes aapt once for the app and every
 * overlay. All copies must finish before rewrite, and the extension package must exist before the
 * main call names it with -I.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import java.util.zip.*;

/**
 * Build step, run by Maven as {@code java build/Aapt.java <target dir> <android-all jar>}. Maven puts
 * no AAR on a class path, so this unpacks the classes of every AAR in target/aars into
 * target/classes, rewrites the AARs' resources into a form that Debian's aapt (API 29) reads, and
 * compiles them with the app's own into target/resources.ap_. The R classes of the library packages
 * go to target/generated-sources/aapt; the app's own R.java is the hand-written one.
 */
public class Aapt {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The body may not contain '<', so a macro holding markup is neither collected nor stripped.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Matches a dimen whose value ends in '%': <dimen name="gap">50%</dimen> gives "gap" and
     * "50%", and rewrite turns such names into fractions.
     */
    static final Pattern PERCENT = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    /**
     * Group 1 is the android attribute name and group 2 the trimmed body; DOTALL lets the body
     * span lines, and the lazy match ends at the nearest closing aapt:attr tag.
     */
    static final Pattern INLINE = Pattern.compile("<aapt:attr name=\"android:(\\w+)\">\\s*(.*?)\\s*</aapt:attr>", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]), base = target.getParent(), aarRes = target.resolve("aar-res");
        Path classes = target.resolve("classes"), scratch = target.resolve("aapt");
        Files.createDirectories(classes);
        Files.createDirectories(scratch);
        // The app's manifest and res come first; each AAR's res is appended later as a further -S,
        // and --auto-add-overlay lets those overlays add resources the app does not declare.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base + "/src/main/AndroidManifest.xml", "-S", base + "/src/main/res"));
        List<String> packages = new ArrayList<>();
        // target/aars must exist, or listFiles returns null and the sort throws. Sorting fixes the
        // order in which classes overwrite each other, -S directories are appended and packages
        // are listed.
        File[] aars = target.resolve("aars").toFile().listFiles();
        Arrays.sort(aars);
        for (File aar : aars) {
            // For core-1.9.0.aar, the entry res/values/values.xml is copied to
            // aar-res/core-1.9.0/res/values/values.xml.
            Path res = aarRes.resolve(aar.getName().replace(".aar", ""));
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Files.createDirectories(res.resolve(n).getParent());
                        Files.copy(zip.getInputStream(e), res.resolve(n), StandardCopyOption.REPLACE_EXISTING);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest text names the library; with
                        // none, pkg stays null and no R class is generated for it.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt, or one whose size the zip does not record (-1), counts
                        // as having no R class.
                        hasR = e.getSize() > 0;
                    }
                }
            }
            // An AAR without res adds no overlay but can still be listed in packages.
            if (Files.isDirectory(res.resolve("res"))) cmd.addAll(List.of("-S", res.resolve("res").toString()));
            if (hasR && pkg != null) packages.add(pkg);
        }
        // Runs after every AAR is copied, because macro and fraction names are gathered across all
        // libraries before any file is edited.
        rewrite(aarRes);
        // -J puts generated R.java files in scratch and -m lays them out by package;
        // --extra-packages asks for an R class in each library package too.
        cmd.addAll(List.of("-I", extension(target, Path.of(args[1])), "-I", FRAMEWORK,
                "-F", target + "/resources.ap_", "-J", scratch.toString(), "-m",
                "--extra-packages", String.join(":", packages)));
        run(cmd);
        Path out = target.resolve("generated-sources/aapt");
        for (String pkg : packages) {
            // androidx.core becomes androidx/core/R.java under both scratch and out; the app's own
            // R.java in scratch is not copied.
            Path r = Path.of(pkg.replace('.', '/'), "R.java");
            Files.createDirectories(out.resolve(r).getParent());
            Files.copy(scratch.resolve(r), out.resolve(r), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Turns the resource forms that aapt 29 rejects or misreads into ones it reads. */
    static void rewrite(Path aarRes) throws IOException {
        // Only the copied AAR resources are walked; src/main/res is never rewritten.
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(aarRes)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        Map<String, String> macros = new HashMap<>();
        Set<String> fractions = new HashSet<>();
        // First pass over all files; if two files define the same macro, the later one in walk
        // order wins.
        for (Path p : xmls) {
            Matcher m = MACRO.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2));
            m = PERCENT.matcher(Files.readString(p));
            while (m.find()) fractions.add(m.group(1));
        }
        for (Path p : xmls) {
            String s = Files.readString(p), old = s;
            s = MACRO.matcher(s).replaceAll("");
            // quoteReplacement keeps $ and \ in a body literal; a reference with no collected
            // definition gets null from the map, and quoteReplacement then throws
            // NullPointerException.
            s = Pattern.compile("@macro/([\\w.]+)").matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
            // Applies in every file: if "gap" came from a percent dimen, @dimen/gap becomes
            // @fraction/gap.
            s = Pattern.compile("@dimen/([\\w.]+)").matcher(s).replaceAll(m -> (fractions.contains(m.group(1)) ? "@fraction/" : "@dimen/") + m.group(1));
            // Also matches qualified folders such as values-v21.
            if (p.getParent().getFileName().toString().startsWith("values")) {
                // <id> becomes an id item, format is dropped from an android: attr whether it
                // stands before or after the name, and each percent dimen becomes the fraction
                // item that the references above now point to.
                s = s.replaceAll("<id name=", "<item type=\"id\" name=")
                     .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                     .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                     .replaceAll(PERCENT.pattern(), "<item type=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // An attribute value starting "@id/icon" becomes "@+id/icon", so the id is
                // declared where it is used.
                s = s.replace("\"@id/", "\"@+id/");
                s = extractInline(p, s);
            }
            if (!s.equals(old)) Files.writeString(p, s);
        }
    }

    /** Moves each inline aapt:attr into a file of its own and points its parent's attribute at it. */
    static String extractInline(Path file, String s) throws IOException {
        // For res/drawable/avd.xml, name is "avd" and res is the res directory, so the extracted
        // files are avd_inline0, avd_inline1 and so on.
        String name = file.getFileName().toString().replace(".xml", "");
        Path res = file.getParent().getParent();
        // Each pass edits s and searches it again from the start; i numbers the extracted files.
        for (int i = 0; ; i++) {
            Matcher m = INLINE.matcher(s);
            if (!m.find()) return s;
            String attr = m.group(1), type = attr.equals("animation") ? "animator" : "drawable";
            // The extracted element becomes a file root without the parent's namespace
            // declaration, so one is added to its first tag.
            String child = m.group(2).replaceFirst("^(<[\\w-]+)", "$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
            String ref = name + "_inline" + i;
            Files.createDirectories(res.resolve(type));
            Files.writeString(res.resolve(type).resolve(ref + ".xml"), child);
            int parent = m.start();
            // Walks back to the nearest '<' not followed by '/', '!' or '?', which skips end tags,
            // comments and processing instructions, and takes that '<' as the parent's start tag.
            do parent = s.lastIndexOf('<', parent - 1); while ("/!?".indexOf(s.charAt(parent + 1)) >= 0);
            int nameEnd = parent + 1;
            while (!Character.isWhitespace(s.charAt(nameEnd)) && s.charAt(nameEnd) != '>') nameEnd++;
            // <target android:name="x"><aapt:attr name="android:animation">…</aapt:attr></target>
            // in avd.xml becomes <target android:animation="@animator/avd_inline0"
            // android:name="x"></target>.
            s = s.substring(0, nameEnd) + " android:" + attr + "=\"@" + type + "/" + ref + "\""
                    + s.substring(nameEnd, m.start()) + s.substring(m.end());
        }
    }

    /**
     * Framework attributes and colours newer than framework-res (API 29), such as android:lStar and
     * @android:color/system_*, declared at their real ids, read from android-all's android.R.
     */
    static String extension(Path target, Path androidAll) throws Exception {
        Path dir = target.resolve("android-ext");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>");
        StringBuilder xml = new StringBuilder("<resources>\n");
        // A null parent keeps the loader from finding an android.R on the build's own class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (Field f : loader.loadClass("android.R$attr").getFields()) {
                int id = f.getInt(null);
                // Only attr ids above 0x01010606 whose top 16 bits are 0x0101 are declared:
                // 0x01010607 passes, while 0x01010606 and 0x01020001 do not. The broad format
                // accepts any kind of value, and %1$s repeats the name.
                if (id > 0x01010606 && id >>> 16 == 0x0101) xml.append(String.format("<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>"
                        + "<attr name=\"%1$s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n", f.getName(), id));
            }
            for (Field f : loader.loadClass("android.R$color").getFields()) {
                // Each color field starting with system_ is declared at its android.R$color id
                // with value #000000.
                if (f.getName().startsWith("system_")) xml.append(String.format("<public type=\"color\" name=\"%s\" id=\"0x%08x\"/>"
                        + "<color name=\"%1$s\">#000000</color>\n", f.getName(), f.getInt(null)));
            }
        }
        Files.writeString(dir.resolve("res/values/public.xml"), xml.append("</resources>\n"));
        String apk = dir.resolve("android-ext.apk").toString();
        run(List.of("aapt", "package", "-f", "-x", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res", "-F", apk));
        return apk;
    }

    /**
     * Copies each file entry of the jar into dir, replacing same-named files, so a later AAR's
     * class wins. Files.copy reads only the current entry, and skipping module-info.class keeps
     * every module descriptor out of the merged directory.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
            Path p = dir.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the merged output to the end before waitFor, so aapt cannot block on a full pipe; a
     * nonzero exit throws with the whole command line.
     */
    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // aapt warns once per lookup of the newer framework ids in the extension package.
        new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                .filter(line -> !line.startsWith("ResourceType W")).forEach(System.out::println);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
