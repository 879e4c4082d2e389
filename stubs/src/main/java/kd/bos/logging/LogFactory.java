// Stand-in for the host platform: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Object owner) {
        Logger logger = Logger.getLogger(owner instanceof Class ? ((Class<?>) owner).getName() : String.valueOf(owner));
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, fill(format, args), cause(args));
                }
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void warn(String format, Object... args) {
                logger.log(Level.WARNING, fill(format, args), cause(args));
            }

            @Override
            public void error(Object message) {
                if (message instanceof Throwable) {
                    logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
                } else {
                    logger.severe(String.valueOf(message));
                }
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public void error(String format, Object... args) {
                logger.log(Level.SEVERE, fill(format, args), cause(args));
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }

    private static Throwable cause(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    static String fill(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (args != null && i < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        for (; args != null && i < args.length; i++) {
            if (!(args[i] instanceof Throwable)) {
                sb.append(' ').append(args[i]);
            }
        }
        return sb.toString();
    }
}
