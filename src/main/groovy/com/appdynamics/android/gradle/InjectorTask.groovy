/*
 * Gradle task that instruments a build variant's compiled class files and input jars. All class
 * inputs share the single outputClasses directory, while each jar gets its own output file under
 * build/instrumented-jars/<variant>/, named from its base name plus a SHA-1 of its contents.
 * getInputToOutputMap fills a cached, synchronized map that serves both the declared output jars
 * and runInjector. The action pairs every input with its output, adds a classpath, and passes both
 * to InjectorAdapter.
 */
package com.appdynamics.android.gradle

import com.android.SdkConstants
import com.appdynamics.android.logging.BCILogger
import com.google.common.hash.HashCode
import com.google.common.hash.Hashing
import com.google.common.io.Files
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection

class InjectorTask extends DefaultTask {

    private BCILogger bciLogger = Utils.getBCILogger(project, InjectorTask.class)
    /**
     * Keyed by input jar File, with the hashed jar name as the value; filled alongside
     * inputToOutputMap.
     */
    def inputToHashedJarNameMap = [:]
    private Map<String, File> inputToOutputMap = [:]

    private def classFiles

    @org.gradle.api.tasks.InputFiles
    protected Iterable<File> getClassFiles() {
        return project.files(classFiles).files
    }

    FileCollection providedLibraries

    private def inputJars

    @org.gradle.api.tasks.InputFiles
    protected Iterable<File> getInputJars() {
        return project.files(inputJars).files
    }

    String variantName

    @org.gradle.api.tasks.OutputDirectory
    File outputClasses

    @org.gradle.api.tasks.OutputFiles
    protected Iterable<File> getOutputJars() {
        return getInputToOutputMap().values()
    }

    // Maps each input jar's hashed name to its instrumented output jar
    synchronized def getInputToOutputMap() {
        for (File file in this.getInputJars()) {
            def jarNameWithHash = generateJarNameWithHash(file)
            // The key is content-derived, so jars with the same base name and identical bytes
            // share one entry, and repeat calls add or log nothing new.
            if (!inputToOutputMap.containsKey(jarNameWithHash)) {
                inputToHashedJarNameMap[file] = jarNameWithHash
                def outputJar = project.file("$project.buildDir/instrumented-jars/$variantName/" + jarNameWithHash)
                inputToOutputMap[jarNameWithHash] = outputJar
                bciLogger.info("For file $file -> ${inputToOutputMap[jarNameWithHash]}")
            }
        }
        return inputToOutputMap
    }

    /**
     * Only the last extension is stripped, so "lib-1.2.jar" becomes "lib-1.2-" followed by the 40
     * hex digits of the SHA-1 and ".jar". A name with no dot is kept whole. The whole file is read
     * to hash it.
     */
    def static generateJarNameWithHash(File file) {
        def name = file.getName()
        def pos = name.lastIndexOf('.')
        if (pos != -1) {
            name = name.substring(0, pos)
        }
        HashCode hashCode = Files.hash(file, Hashing.sha1())

        return name + '-' + hashCode.toString() + SdkConstants.DOT_JAR
    }

    @org.gradle.api.tasks.TaskAction
    void runInjector() {
        getOutputClasses().mkdirs()

        def artifactMap = [:]
        def directoryForBuildInfo = null

        // Duplicates collapse through the set. If there are no class files, directoryForBuildInfo
        // stays null.
        getClassFiles().toSet().each { inFile ->
            artifactMap[inFile] = getOutputClasses()
            if (directoryForBuildInfo == null) {
                directoryForBuildInfo = getOutputClasses()
            }
        }

        final def inputToOutputJarsMap = getInputToOutputMap()
        this.getInputJars().each {
            // The hash is recomputed here to find the cached output, so every jar is read again.
            def jarNameWithHash = generateJarNameWithHash(it)
            artifactMap[it] = inputToOutputJarsMap[jarNameWithHash]
        }

        Set classPath = new HashSet()
        classPath.addAll(project.files(this.providedLibraries).toList())
        // The classpath is the provided libraries plus every input class path and jar.
        classPath.addAll(artifactMap.keySet())

        def injector = new InjectorAdapter(project, artifactMap, directoryForBuildInfo, classPath)
        injector.instrumentArtifacts()

        if (project.adeum._nativeCrashHandling.enabled) {
            injector.createNdkSymbolsDir(variantName)
        }
    }

    void setClassFiles(def classFiles) {
        this.classFiles = classFiles
    }

    void setInputJars(def inputJars) {
        this.inputJars = inputJars
    }
}
