/*
 * Compiles the resources of unpacked library directories and of the app, links them in one aapt2
 * run, and then regenerates each library's R class with the ids that single link assigned. The
 * steps run in a fixed order: aapt2 compile for each library and for the app, one aapt2 link that
 * writes resources.ap_, the app's R.java and R.txt, and then a pass that reads that R.txt into a
 * lookup used to rewrite each library's R.txt as Java. All output goes under args[3].
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/** Build step: compiles the AARs' and the app's resources with aapt2, links them into resources.ap_ and R.java,
 *  and writes each library package's R class with the ids the app's link gave.
 *  Args: aarDir appResDir manifest outDir frameworkApk */
public class LinkResources {
    public static void main(String[] a) throws Exception {
        // compiled holds the per-archive .zip files, and gen receives both the app's R.java and
        // the regenerated library R classes.
        Path aars = Paths.get(a[0]), out = Paths.get(a[3]), compiled = out.resolve("compiled"), gen = out.resolve("generated-sources/r");
        Files.createDirectories(compiled);
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", a[4], "--manifest", a[2],
                "-o", out.resolve("resources.ap_").toString(), "--java", gen.toString(),
                "--output-text-symbols", out.resolve("R.txt").toString(), "--auto-add-overlay", "--no-version-vectors"));
        // The TreeMap sorts libraries by directory name, so the -R order and the generated files
        // stay the same between runs.
        Map<String, Path> libs = new TreeMap<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(aars)) {
            for (Path d : dirs) libs.put(d.getFileName().toString(), d);
        }
        for (Path d : libs.values()) {
            if (!Files.isDirectory(d.resolve("res"))) continue;
            Path zip = compiled.resolve(d.getFileName() + ".zip");
            // A library zip that already exists is reused, so changed library resources are only
            // picked up after compiled/ is cleared; the app is recompiled on every run.
            if (!Files.exists(zip)) run("aapt2", "compile", "--dir", d.resolve("res").toString(), "-o", zip.toString());
            link.add("-R"); link.add(zip.toString());
        }
        Path app = compiled.resolve("app.zip");
        run("aapt2", "compile", "--dir", a[1], "-o", app.toString());
        // The app archive is added after every library, so its resources overlay the libraries'
        // resources.
        link.add("-R"); link.add(app.toString());
        run(link.toArray(new String[0]));

        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(out.resolve("R.txt"))) {
            // An R.txt line such as "int drawable icon 0x7f020001" splits into value type,
            // resource type, name and value, and the key becomes "drawable icon".
            String[] p = l.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[3]);
        }
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path d : libs.values()) {
            Path rtxt = d.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            Matcher m = pkg.matcher(Files.readString(d.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : Files.readAllLines(rtxt)) {
                String[] p = l.split(" ", 4);
                String value = ids.get(p[1] + " " + p[2]);
                // Symbols the app's link did not produce are left out of the library's R.
                if (value == null) continue;
                // For int[] entries the value is the brace list from R.txt, so prefixing "new
                // int[]" turns it into an array initializer.
                types.computeIfAbsent(p[1], t -> new StringBuilder()).append("        public static final ").append(p[0])
                        .append(' ').append(p[2]).append(" = ").append(p[0].equals("int[]") ? "new int[]" + value : value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
            types.forEach((t, body) -> java.append("    public static final class ").append(t).append(" {\n").append(body).append("    }\n"));
            Path file = gen.resolve(m.group(1).replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit code aborts the build and shows the command.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd).substring(0, 200));
    }
}
