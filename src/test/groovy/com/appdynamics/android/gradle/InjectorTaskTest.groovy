/*
 * Checks InjectorTask's jar naming and then runs the example build end to end. The naming test
 * expects the last extension to be replaced by a dash, the SHA-1 of the contents and .jar. The
 * build test runs Gradle offline on the example project. It then checks that each asm or guava jar
 * in target/lib has an instrumented copy with the same entry names and that every file under
 * target/classes has a counterpart. It also checks that the build info and NDK symbols directory
 * exist.
 */
package com.appdynamics.android.gradle

import org.junit.Test

import java.security.MessageDigest
import java.util.zip.ZipFile

class InjectorTaskTest {
    static String sha1(File file) {
        return MessageDigest.getInstance('SHA-1').digest(file.bytes).encodeHex().toString()
    }

    @Test
    void jarNameKeepsAllButLastExtensionAndAddsSha1() {
        def jar = new File('target/lib-1.2.jar'), plain = new File('target/plain')
        jar.text = 'jar bytes'
        plain.text = ''
        assert InjectorTask.generateJarNameWithHash(jar) == "lib-1.2-${sha1(jar)}.jar"
        // With no extension, the hash is appended to the whole name.
        assert InjectorTask.generateJarNameWithHash(plain) == "plain-${sha1(plain)}.jar"
    }

    @Test
    void exampleBuildInstrumentsClassesAndJars() {
        def build = new File('example/build')
        build.deleteDir()
        def gradle = 'gradle --offline --no-daemon -p example injectDebug'.execute()
        def log = gradle.text
        assert gradle.waitFor() == 0 && log.contains('BUILD SUCCESSFUL'): log
        def jars = new File('target/lib').listFiles().findAll { it.name ==~ /(asm|guava)-.*/ }
        assert jars.size() == 2
        jars.each { jar ->
            def out = new File(build, "instrumented-jars/debug/${jar.name - '.jar'}-${sha1(jar)}.jar")
            assert new ZipFile(out).entries()*.name == new ZipFile(jar).entries()*.name
        }
        def classes = new File('target/classes'), outClasses = new File(build, 'classes/debug')
        classes.eachFileRecurse { file ->
            assert new File(outClasses, classes.toPath().relativize(file.toPath()).toString()).exists()
        }
        assert new File(outClasses, 'buildInfo.properties').text.startsWith('buildId=')
        assert new File(build, 'adeum-ndk-symbols/debug').isDirectory()
    }
}
