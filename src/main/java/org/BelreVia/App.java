/*
 * Turns command-line tokens into a command name plus options and arguments, looks the name up in a
 * bundled commands.properties mapping names to main classes, and runs that class. With -s or -S
 * the class's main method is called by reflection in this JVM; otherwise a child java process is
 * started with JVM arguments from a config file and a class path from a .lax file or from the jars
 * found on disk. parseArgs runs first, and printHelp ends the JVM whenever help is shown. Options
 * -v or -V echo the command that is about to run.
 */
package org.BelreVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class App {

    @SuppressWarnings("resource")
    public static void main(String[] args)
        throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
        NoSuchMethodException, SecurityException, ClassNotFoundException, InterruptedException {

        // parseArgs either returns a command or exits through printHelp, so the null check only
        // guards a path that does not return in practice.
        Command cmd = parseArgs(args);
        if (cmd != null) {
            Properties knownCommands = getKnownCommands();
            // The command name is the key in commands.properties and its value is a fully
            // qualified class name with a static main(String[]).
            String mainClass = knownCommands.getProperty(cmd.cmd);
            if (mainClass != null) {
                // -s / -S: run the command's main class in this JVM
                if ((cmd.options != null && !cmd.options.isEmpty())
                    && (cmd.options.contains("-s") || cmd.options.contains("-S"))) {
                    // Only the arguments after the command name reach the main method; launcher
                    // options such as -v or -Xmx are not passed on.
                    String[] params = cmd.args.toArray(new String[0]);
                    if (cmd.options.contains("-v") || cmd.options.contains("-V")) {
                        System.out.print(mainClass + " ");
                        if (params != null && params.length > 0) {
                            for (int j = 0; j < params.length; j++) {
                                System.out.print(params[j] + " ");
                            }
                        }
                        System.out.println();
                    }
                    // The array is wrapped in an Object[] so invoke receives it as the single
                    // String[] parameter instead of spreading it as varargs.
                    Class.forName(mainClass).getMethod("main", String[].class)
                        .invoke(null, new Object[] { params });
                } else {
                    // The child's command line is built as java executable, JVM arguments, -cp and
                    // class path, then the main class and its arguments, in that order.
                    ArrayList<String> processArgs = createProcessArgs(cmd);
                    processArgs.add(mainClass);
                    for (String a : cmd.args) {
                        processArgs.add(a);
                    }

                    // verbose: print the full command line
                    if (cmd.options.contains("-v") || cmd.options.contains("-V")) {
                        for (int j = 0; j < processArgs.size(); j++) {
                            System.out.print(processArgs.get(j) + " ");
                        }
                        System.out.println();
                    }

                    ProcessBuilder pb = new ProcessBuilder(processArgs);
                    // The child shares this process's stdin, stdout and stderr, and waitFor blocks
                    // until it ends.
                    pb.inheritIO();
                    Process process = pb.start();
                    process.waitFor();
                }
            } else {
                System.out.println("Unknow Command: " + cmd.cmd);
                printHelp();
            }
        }
    }

    private static ArrayList<String> createProcessArgs(Command cmd) {

        // config/jobExecutor.properties is preferred; only when it is absent is
        // config/tools_config.properties read, and a read failure leaves the properties empty.
        Properties p = new Properties();
        try {
            File jobExecutorFile = new File("config/jobExecutor.properties");
            if (jobExecutorFile.exists()) {
                try (InputStream is = new FileInputStream(jobExecutorFile)) {
                    p.load(is);
                }
                Object workflowMgrJvmArgs = p.get("WORKFLOW_MGR_JVM_ARGS");
                if (workflowMgrJvmArgs != null) {
                    // WORKFLOW_MGR_JVM_ARGS overrides any jvm_args entry from the same file.
                    p.put("jvm_args", workflowMgrJvmArgs);
                }
            } else {
                File file = new File("config/tools_config.properties");
                try (InputStream is = new FileInputStream(file)) {
                    p.load(is);
                }
            }
        } catch (IOException e) {
            // the properties are optional; defaults are used below
        }

        // look for the "max heap size" option.
        String heapSize = null;
        // The first option starting with -Xmx is taken as the heap size, for example -Xmx8g.
        for (String s : cmd.options) {
            if (s.startsWith("-Xmx")) {
                heapSize = s;
                break;
            }
        }

        ArrayList<String> processArgs = new ArrayList<>();
        // Without a java property the executable defaults to java.exe, and without jvm_args the
        // JVM arguments default to -Xmx2048m.
        processArgs.add(p.getProperty("java") == null ? "java.exe" : p.getProperty("java"));
        String jvmArgs = p.getProperty("jvm_args") == null ? "-Xmx2048m" : p.getProperty("jvm_args");
        // Arguments are split on single spaces. For jvm_args "-Xms512m -Xmx4g" and option -Xmx8g
        // the result is -Xms512m -Xmx8g.
        String[] split = jvmArgs.split(" ");
        for (int i = 0; i < split.length; i++) {

            // plug in heap size if they gave one.
            if (heapSize != null && split[i].startsWith("-Xmx")) {
                processArgs.add(heapSize);
            } else {
                processArgs.add(split[i]);
            }
        }
        // jvm_args had no -Xmx to replace: add the given heap size.
        if (heapSize != null && !processArgs.contains(heapSize)) {
            // With the default -Xmx2048m any given heap size already replaced it, so this adds one
            // only when jvm_args held no -Xmx entry.
            processArgs.add(heapSize);
        }
        processArgs.add("-cp");
        String home = "";
        for (String s : cmd.options) {
            // The first -home: option wins. Its value is prefixed to the jar names and to "lib/"
            // as-is, so it needs a trailing separator.
            if (s.startsWith("-home:")) {
                home = s.substring("-home:".length());
                break;
            }
        }
        processArgs.add(getClasspath(home));

        return processArgs;
    }

    /**
     * Returns the lax.class.path value from a matching .lax file when that file has the key;
     * otherwise it joins every jar in the home folder and then every jar in its lib folder.
     */
    private static String getClasspath(String home) {
        String cp = null;
        boolean laxPresent = false;
        File laxFile = getLaxFile(home);
        // read the class path from the .lax file in the home folder, if there is one.
        if (laxFile != null) {
            cp = getClassPathFromLax(laxFile);
            // if the class path is not in the lax file, build it from the available jars.
            if (cp != null)
                laxPresent = true;
        }

        if (!laxPresent) {
            // Fetching all the Jars for binaries
            StringBuffer buffer = new StringBuffer();

            // Fetching all the jars from the home directory
            File homeDir = new File(home.isEmpty() ? "." : home);
            File[] listFiles = homeDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            if (listFiles != null && listFiles.length > 0) {
                // Each entry ends with the path separator. On Unix, home /opt/app/ and a.jar give
                // "/opt/app/a.jar:".
                Arrays.stream(listFiles).forEach(f -> buffer.append(home + f.getName() + File.pathSeparator));
            }

            // Fetching all the jars from the lib directory
            File libDir = new File(homeDir, "lib");
            if (libDir.exists()) {
                listFiles = libDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".jar");
                    }
                });
                if (listFiles != null && listFiles.length > 0) {
                    Arrays.stream(listFiles)
                        .forEach(f -> buffer.append(home + "lib/" + f.getName() + File.pathSeparator));
                }
            }
            cp = buffer.toString();
        }
        return cp;
    }

    /**
     * Returns null when the file cannot be read or lacks lax.class.path, and getClasspath then
     * falls back to scanning jars.
     */
    private static String getClassPathFromLax(File laxFile) {
        String cp = null;
        Properties laxProperties = new Properties();
        try (InputStream is = new FileInputStream(laxFile)) {
            laxProperties.load(is);
            cp = laxProperties.getProperty("lax.class.path");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cp;
    }

    /**
     * Picks the first file whose lower-cased name contains a fixed word and ends in .lax. When
     * several match, which one wins follows the order listFiles returns.
     */
    private static File getLaxFile(String home) {
        File result = null;
        // A null or blank home is treated as the working directory.
        if (home == null || home.trim().isEmpty()) {
            home = ".";
        }
        File currentDir = new File(home);
        File[] listFiles = currentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().contains("surecall") && name.toLowerCase().endsWith(".lax");
            }
        });

        if (listFiles != null && listFiles.length > 0) {
            result = listFiles[0];
        }

        return result;
    }

    private static Properties getKnownCommands() throws IOException {
        Properties p = new Properties();
        // The resource is resolved relative to App's package. A missing resource makes
        // getResourceAsStream return null, which load rejects.
        p.load(App.class.getResourceAsStream("commands.properties"));
        return p;
    }

    /**
     * Leading tokens starting with "-" are options, and the first other token is the command.
     * Every later token is an argument, even if it starts with "-". For example "-v -Xmx4g run a
     * -b" gives options [-v, -Xmx4g], command run and args [a, -b].
     */
    private static Command parseArgs(String[] args) {

        if (args == null || args.length == 0 || "--help".equals(args[0]) || "-h".equals(args[0])) {

            printHelp();
            return null;
        }

        Command c = new Command();
        int i;
        for (i = 0; i < args.length; i++) {
            String token = stripLeadingAndTrailingQuotes(args[i]);
            if (token.startsWith("-")) {
                c.options.add(token);
            } else {
                break;
            }
        }

        if (i < args.length) {
            c.cmd = stripLeadingAndTrailingQuotes(args[i++]);
            while (i < args.length) {
                String token = stripLeadingAndTrailingQuotes(args[i++]);
                c.args.add(token);
            }
        } else {
            // printHelp exits, so a token list made only of options never reaches validateOptions.
            System.out.println("No Command specified.");
            printHelp();
        }

        validateOptions(args, c);

        return c;
    }

    // option validation hook; currently does nothing
    private static void validateOptions(String[] args, Command c) {
    }

    /**
     * Removes one pair of enclosing double quotes only when no other quote sits inside. So "a b"
     * in quotes becomes a b, while "a"b" and a lone " stay unchanged.
     */
    private static String stripLeadingAndTrailingQuotes(String str) {
        int length = str.length();
        if (length > 1 && str.startsWith("\"") && str.endsWith("\"") && str.substring(1, length - 1).indexOf('"') == -1) {
            str = str.substring(1, length - 1);
        }
        return str;
    }

    private static void printHelp() {
        // Prints the bundled help text and then calls System.exit(0), so no caller continues after
        // it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(App.class.getResourceAsStream("help.txt")));
        reader.lines().forEach(l -> System.out.println(l));
        System.exit(0);
    }

    /**
     * Holds parsed input: options keep their leading dash, cmd is the command key, and args are
     * passed through to the main class in order.
     */
    private static class Command {
        ArrayList<String> options = new ArrayList<>();
        String cmd;
        ArrayList<String> args = new ArrayList<>();
    }
}
