import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper: Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar into
 * the classes folder (args[0]) and writes its R class, ids not final, from R.txt
 * into the sources folder (args[1]). args[2]: the AARs joined by the path separator.
 */
public class Aar {
  public static void main(String[] args) throws IOException {
    for (String aar : args[2].split(File.pathSeparator)) {
      try (ZipFile zip = new ZipFile(aar)) {
        String paquet = null;
        Map<String, StringBuilder> types = new TreeMap<>();
        for (ZipEntry e : Collections.list(zip.entries())) {
          String nom = e.getName();
          if (nom.equals("classes.jar")) {
            ZipInputStream jar = new ZipInputStream(zip.getInputStream(e));
            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
              if (!c.getName().endsWith(".class")) continue;
              Path cible = Paths.get(args[0], c.getName());
              Files.createDirectories(cible.getParent());
              Files.copy(jar, cible, StandardCopyOption.REPLACE_EXISTING);
            }
          } else if (nom.equals("AndroidManifest.xml")) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(lire(zip, e));
            if (m.find()) paquet = m.group(1);
          } else if (nom.equals("R.txt")) {
            // "int id name 0x7f0b0001" or "int[] styleable Name { 0x1, 0x2 }"
            for (String ligne : lire(zip, e).split("\n")) {
              String[] p = ligne.trim().split(" ", 4);
              if (p.length == 4) {
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("public static " + p[0] + " " + p[2] + " = " + p[3] + ";\n");
              }
            }
          }
        }
        if (paquet == null || types.isEmpty()) continue;
        StringBuilder r = new StringBuilder("package " + paquet + ";\npublic final class R {\n");
        types.forEach((t, champs) -> r.append("public static final class " + t + " {\n" + champs + "}\n"));
        Path fichier = Paths.get(args[1], paquet.replace('.', '/'), "R.java");
        Files.createDirectories(fichier.getParent());
        Files.writeString(fichier, r.append("}\n"));
      }
    }
  }

  private static String lire(ZipFile zip, ZipEntry e) throws IOException {
    return new String(zip.getInputStream(e).readAllBytes());
  }
}
