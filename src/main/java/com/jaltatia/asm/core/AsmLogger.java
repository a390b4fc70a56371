package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;

/**
 * Hands out the loggers of the ASM tools.
 */
public final class AsmLogger {

    private AsmLogger() {
    }

    /**
     * @param clazz Class that logs
     * @return Logger named after the class
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}
