package com.appdynamics.android.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

/** Plug-in `adeum`: registers the `adeum` extension that InjectorTask reads. */
class AdeumPlugin implements Plugin<Project> {
    void apply(Project project) {
        project.extensions.create('adeum', AdeumExtension)
    }
}

class AdeumExtension {
    NativeCrashHandling _nativeCrashHandling = new NativeCrashHandling()
}

class NativeCrashHandling {
    boolean enabled
}
