import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Build step: unpacks each AAR of args[0]: its classes (and libs/*.jar) into args[1], its res/, R.txt and manifest
 *  into args[2]/NAME. */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                // For example, "foo-1.0.aar" becomes the directory name "foo-1.0".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = Paths.get(args[2], name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // Jars from every AAR unpack into the same directory, so a class file with
                        // the same path is overwritten by whichever archive comes later.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                        } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                            Path p = out.resolve(n);
                            Files.createDirectories(p.getParent());
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING); }
                        }
                    }
                }
            }
        }
    }

    static void unjar(InputStream jar, Path dir) throws IOException {
        // The jar stream is left open here because the caller's try-with-resources closes it.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF entries are skipped so that manifests and signatures from different jars
            // don't pile up among the classes.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path p = dir.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // Files.copy reads only up to the end of the current entry, which lets the loop move
            // on to the next entry.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
