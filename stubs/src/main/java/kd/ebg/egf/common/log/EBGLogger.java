/* Stands in for the host platform: its logger, over java.util.logging at level FINE; {} marks an argument. */
package kd.ebg.egf.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.ebg.egf.common.utils.string.StrUtil;

public class EBGLogger {
    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return new EBGLogger(Logger.getGlobal());
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return new EBGLogger(Logger.getLogger(clazz.getName()));
    }

    public void info(String msg, Object... args) {
        logger.log(Level.FINE, StrUtil.format(msg, args));
    }

    public void infoFilerLog(String msg) {
        info(msg);
    }

    public void error(String msg, Object... args) {
        logger.log(Level.WARNING, StrUtil.format(msg, args));
    }
}
