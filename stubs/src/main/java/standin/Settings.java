/* Stand-in support: reads the settings file (UTF-8 properties) shared by the start and the two
 * server replacements; key=value arguments override it. */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class Settings {
    public static Properties load(String file, String... overrides) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            if (eq > 0)
                settings.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        return settings;
    }
}
