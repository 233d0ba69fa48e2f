// Stand-in for the platform's message catalogue: codes formatted from com/vi/messages/messages.properties on the class path.
package com.vi.messages;

import com.vi.commons.thrift.VIException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class VIExceptionUtils {
    private static final Properties MESSAGES = load();

    private VIExceptionUtils() {
    }

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = VIExceptionUtils.class.getResourceAsStream("messages.properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** The text of code with its arguments filled in; an unknown code gives the code itself. */
    public static String format(String code, Object... args) {
        String pattern = code == null ? null : MESSAGES.getProperty(code);
        if (pattern == null) {
            return code;
        }
        return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
    }

    /** A VIException whose message is "code: text", or the code alone when it is not in the catalogue. */
    public static VIException createVIException(String code, String... args) {
        String text = format(code, (Object[]) args);
        return new VIException(text == null || text.equals(code) ? code : code + ": " + text);
    }
}
