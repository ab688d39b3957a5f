/*
 * Copies each input in the artifact map to its output, a class directory file by file or a jar
 * entry by entry, passing every .class file through an ASM read-and-write pass that recomputes
 * stack frames while other files go through unchanged. Frame computation resolves types through a
 * class loader built from the given class path. After all artifacts are written, a
 * buildInfo.properties with a random build id goes into the build-info directory if one was given.
 * createNdkSymbolsDir is separate and only makes a per-variant folder under the build directory.
 */
package com.appdynamics.android.gradle

import groovy.io.FileType
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/** Writes each input (class directory or jar) to its output, each class through ASM. */
class InjectorAdapter {
    private final Project project
    private final Map artifactMap
    private final File directoryForBuildInfo
    private final ClassLoader classLoader

    InjectorAdapter(Project project, Map artifactMap, File directoryForBuildInfo, Set classPath) {
        this.project = project
        this.artifactMap = artifactMap
        this.directoryForBuildInfo = directoryForBuildInfo
        // A null parent leaves only the bootstrap classes above the given class path, so frames
        // are computed against that class path and not the plugin's own classes.
        classLoader = new URLClassLoader(classPath.collect { it.toURI().toURL() } as URL[], (ClassLoader) null)
    }

    void instrumentArtifacts() {
        artifactMap.each { input, output ->
            if (input.isDirectory()) {
                input.eachFileRecurse(FileType.FILES) { file ->
                    def target = new File(output, input.toPath().relativize(file.toPath()).toString())
                    target.parentFile.mkdirs()
                    target.bytes = transform(file.name, file.bytes)
                }
            } else {
                output.parentFile.mkdirs()
                new JarFile(input).withCloseable { jar ->
                    new JarOutputStream(new FileOutputStream(output)).withStream { out ->
                        jar.entries().each { JarEntry entry ->
                            out.putNextEntry(new JarEntry(entry.name))
                            out << transform(entry.name, jar.getInputStream(entry).bytes)
                        }
                    }
                }
            }
        }
        if (directoryForBuildInfo != null) {
            new File(directoryForBuildInfo, 'buildInfo.properties').text = "buildId=${UUID.randomUUID()}\n"
        }
    }

    private byte[] transform(String name, byte[] bytes) {
        if (!name.endsWith('.class')) {
            return bytes
        }
        def loader = classLoader
        // ASM's getCommonSuperClass, which COMPUTE_FRAMES relies on, loads classes through
        // getClassLoader, so this override points it at the class-path loader.
        def writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            protected ClassLoader getClassLoader() { loader }
        }
        new ClassReader(bytes).accept(writer, 0)
        return writer.toByteArray()
    }

    File createNdkSymbolsDir(String variantName) {
        def dir = new File(project.buildDir, "adeum-ndk-symbols/$variantName")
        dir.mkdirs()
        return dir
    }
}
