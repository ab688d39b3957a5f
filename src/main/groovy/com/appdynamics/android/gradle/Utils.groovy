/*
 * Builds a BCILogger around the Gradle logger named for the given class.
 */
package com.appdynamics.android.gradle

import com.appdynamics.android.logging.BCILogger
import org.gradle.api.Project
import org.gradle.api.logging.Logging

class Utils {
    static BCILogger getBCILogger(Project project, Class type) {
        return new BCILogger(Logging.getLogger(type))
    }
}
