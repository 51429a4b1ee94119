import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path, so this extracts each AAR's classes.jar and libs/*.jar
 * into the classes folder, and writes an R class per AAR package from its R.txt (library ids are
 * stand-ins; the app's own R comes from aapt).
 * Arguments: the folder of AARs, the classes folder, the folder for the generated R sources.
 */
public class UnpackAars {
  /**
   * This is a text match, not an XML parse, so find() takes the first package="..." anywhere in
   * the manifest; for example, <manifest package="a.b"> gives a.b.
   */
  private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] args) throws IOException {
    Path aars = Path.of(args[0]);
    Path classes = Path.of(args[1]);
    Path sources = Path.of(args[2]);
    // The classes folder is created before the early return, so it exists even when there is no
    // AAR folder.
    Files.createDirectories(classes);
    // A missing AAR folder is not an error; no jars are extracted and no R sources are written.
    if (!Files.isDirectory(aars)) return;
    try (var listing = Files.list(aars)) {
      for (Path aar : listing.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
        unpack(aar, classes, sources);
      }
    }
  }

  private static void unpack(Path aar, Path classes, Path sources) throws IOException {
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      String manifest = null;
      String rText = null;
      for (ZipEntry entry : zip.stream().toList()) {
        String name = entry.getName();
        // The nested jars are streamed straight from the archive entry, without a temporary file.
        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
          try (InputStream in = zip.getInputStream(entry)) {
            extractJar(in, classes);
          }
        } else if (name.equals("AndroidManifest.xml")) {
          manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        } else if (name.equals("R.txt")) {
          rText = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      // No R class is made for an AAR without a manifest or R.txt, or whose R.txt holds only
      // whitespace.
      if (manifest == null || rText == null || rText.isBlank()) return;
      Matcher matcher = PACKAGE.matcher(manifest);
      // If the manifest has no package attribute, the R.txt is ignored.
      if (matcher.find()) writeR(matcher.group(1), rText, sources);
    }
  }

  private static void extractJar(InputStream in, Path classes) throws IOException {
    ZipInputStream jar = new ZipInputStream(in);
    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
      String name = entry.getName();
      // && binds tighter than ||, so the skipped entries are directories, any module-info.class,
      // and META-INF files outside META-INF/services; parent folders come from createDirectories
      // instead.
      if (entry.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/")
          && !name.startsWith("META-INF/services/")) {
        continue;
      }
      // An entry name such as ../x normalizes to a path beside the classes folder, not under it,
      // so the startsWith check drops it.
      Path target = classes.resolve(name).normalize();
      if (!target.startsWith(classes)) continue;
      Files.createDirectories(target.getParent());
      // On a ZipInputStream, copy reads only the bytes of the current entry.
      Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Each R.txt line is split into at most four fields, so the value keeps its spaces: "int string
   * title 0x1" becomes int title = 0x1 in class string, and "int[] styleable Box { 0x1, 0x2 }"
   * becomes an int[] initialized with { 0x1, 0x2 }.
   */
  private static void writeR(String pkg, String rText, Path sources) throws IOException {
    // LinkedHashMap keeps the resource types in the order they first appear in R.txt.
    Map<String, List<String>> types = new LinkedHashMap<>();
    for (String line : rText.split("\n")) {
      String[] parts = line.trim().split(" ", 4);
      // Lines with fewer than four fields, such as blank ones, are skipped.
      if (parts.length < 4) continue;
      String declaration = parts[0].equals("int[]")
          ? "public static final int[] " + parts[2] + " = " + parts[3] + ";"
          : "public static final int " + parts[2] + " = " + parts[3] + ";";
      types.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(declaration);
    }
    StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (Map.Entry<String, List<String>> type : types.entrySet()) {
      out.append("  public static final class ").append(type.getKey()).append(" {\n");
      for (String declaration : type.getValue()) out.append("    ").append(declaration).append('\n');
      out.append("  }\n");
    }
    out.append("}\n");
    // Package a.b is written to a/b/R.java under the sources folder.
    Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, out.toString());
  }
}
