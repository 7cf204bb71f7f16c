/*
 * Runs org.BelreVia.App in a child JVM over target/classes, with a fresh temporary folder as
 * working directory for each test, and compares its merged output with expected text. Each test
 * first lays out config files and jars in that folder with write and echoJar, then calls run. The
 * run method stores the exit code in the shared status field, so a test reads it right after that
 * call. Expected help text comes from the help.txt the build placed next to the classes.
 */
package org.BelreVia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the launcher as a user does: a child java on the built classes in a temporary working folder. */
public class AppTest {

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String CLASSES = new File("target/classes").getAbsolutePath();
    private static final String ECHO = "org/BelreVia/stubs/Echo.class";

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private int status;

    private String run(String... args) throws Exception {
        // The launcher's own arguments follow its main class name.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", CLASSES, "org.BelreVia.App"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts messages from either stream into the compared text.
        Process process = new ProcessBuilder(command).directory(work.getRoot()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        status = process.waitFor();
        // Turning platform line separators into \n keeps the expected strings the same on every
        // system.
        return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    private String help() throws IOException {
        return new String(Files.readAllBytes(new File(CLASSES, "org/BelreVia/help.txt").toPath()),
            StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    private void write(String path, String text) throws IOException {
        File file = new File(work.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Packs the built stand-in into a jar, as the suite's tools come. */
    private void echoJar(String path) throws IOException {
        File jar = new File(work.getRoot(), path);
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry keeps its package path so the class loads by name from the jar.
            out.putNextEntry(new JarEntry(ECHO));
            out.write(Files.readAllBytes(new File(CLASSES, ECHO).toPath()));
        }
    }

    @Test
    public void helpWithNoArgumentsOrHelpOption() throws Exception {
        for (String[] args : new String[][] { {}, { "-h" }, { "--help" } }) {
            assertEquals(help(), run(args));
            assertEquals(0, status);
        }
    }

    @Test
    public void optionsWithoutCommand() throws Exception {
        // Options with no command still print the help and exit with 0.
        assertEquals("No Command specified.\n" + help(), run("-v", "-s"));
        assertEquals(0, status);
    }

    @Test
    public void unknownCommand() throws Exception {
        assertEquals("Unknow Command: nope\n" + help(), run("-v", "nope", "x"));
        assertEquals(0, status);
    }

    @Test
    public void echoInThisJvm() throws Exception {
        // With -s the tool runs in this JVM: the first line is the class and each argument
        // followed by a space, and "\"b c\"" reaches it as the single argument b c, without
        // quotes.
        assertEquals("org.BelreVia.stubs.Echo a b c \na\nb c\n", run("-s", "-v", "echo", "a", "\"b c\""));
    }

    @Test
    public void echoInChildJvmFromWorkingFolderJars() throws Exception {
        write("config/tools_config.properties", "java=" + JAVA + "\njvm_args=-Xms16m -Xmx2048m\n");
        echoJar("tool.jar");
        echoJar("lib/echo.jar");
        // The first -Xmx256m replaces the configured -Xmx2048m, -Xmx512m is dropped, -Xms16m is
        // kept, and "-two" after the command goes to the tool; tool.jar comes before lib jars,
        // each followed by a colon.
        assertEquals(JAVA + " -Xms16m -Xmx256m -cp tool.jar:lib/echo.jar: org.BelreVia.stubs.Echo one -two \none\n-two\n",
            run("-v", "-Xmx256m", "-Xmx512m", "echo", "one", "-two"));
    }

    @Test
    public void jobExecutorSettingsTakePrecedence() throws Exception {
        write("config/tools_config.properties", "java=nosuchjava\njvm_args=-Xmx64m\n");
        write("config/jobExecutor.properties",
            "java=" + JAVA + "\njvm_args=-Xmx64m\nWORKFLOW_MGR_JVM_ARGS=-Xmx300m -Dtool=x\n");
        echoJar("home/echo.jar");
        // Only jobExecutor.properties is used here: its java replaces nosuchjava and
        // WORKFLOW_MGR_JVM_ARGS replaces jvm_args, while -home:home/ sets where the jars are
        // found.
        assertEquals(JAVA + " -Xmx300m -Dtool=x -cp home/echo.jar: org.BelreVia.stubs.Echo one \none\n",
            run("-V", "-home:home/", "echo", "one"));
    }
}
