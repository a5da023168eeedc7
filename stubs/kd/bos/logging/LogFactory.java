// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging, with {} placeholders filled in order. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int argIndex = 0;
                String text = String.valueOf(message);
                int pos = 0;
                int at;
                while ((at = text.indexOf("{}", pos)) >= 0 && args != null && argIndex < args.length) {
                    sb.append(text, pos, at).append(args[argIndex++]);
                    pos = at + 2;
                }
                sb.append(text.substring(pos));
                Throwable t = args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(level, sb.toString(), t);
            }

            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }
        };
    }
}
