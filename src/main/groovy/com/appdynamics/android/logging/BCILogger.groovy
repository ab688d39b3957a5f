package com.appdynamics.android.logging

import org.gradle.api.logging.Logger

/** Logs the instrumentation's messages through Gradle's logging. */
class BCILogger {
    private final Logger logger

    BCILogger(Logger logger) {
        this.logger = logger
    }

    void info(String message) {
        logger.info(message)
    }
}
