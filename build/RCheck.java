/*
 * Compares the int fields of two R.java files, keyed by nested class and field name, and throws
 * listing the differences. fields builds each map one line at a time.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Build check: the R.java that aapt writes must give every committed R field the same value. */
public class RCheck {
    /**
     * The trailing space matches lines such as class color {; R itself is skipped, so each field
     * belongs to the last nested class seen.
     */
    private static final Pattern CLASS = Pattern.compile("class (\\w+) ");
    private static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    static Map<String, Long> fields(Path path) throws Exception {
        Map<String, Long> out = new TreeMap<>();
        String type = "";
        for (String line : Files.readAllLines(path)) {
            Matcher c = CLASS.matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher f = FIELD.matcher(line);
            // Lines containing [] are skipped so array fields don't count; Long.decode reads both
            // hex and decimal values.
            if (f.find() && !line.contains("[]")) out.put(type + "." + f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Long> committed = fields(Path.of(args[0]));
        Map<String, Long> generated = fields(Path.of(args[1]));
        if (!committed.equals(generated)) {
            Map<String, Long> missing = new TreeMap<>(committed);
            // A field present in both files with different values appears in both lists.
            missing.entrySet().removeAll(generated.entrySet());
            Map<String, Long> extra = new TreeMap<>(generated);
            extra.entrySet().removeAll(committed.entrySet());
            throw new IllegalStateException("R.java differs from aapt's R: committed only " + missing + ", aapt only " + extra);
        }
        System.out.println("R check: " + committed.size() + " fields agree");
    }
}
