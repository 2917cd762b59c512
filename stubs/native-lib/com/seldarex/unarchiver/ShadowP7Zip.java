/*
 * Replacement for the native library "native-lib", which can't be had on this host. Registered
 * for Robolectric in robolectric.properties, it carries P7Zip's native methods and hands the real
 * work to Debian's 7-Zip command (7z, package p7zip-full), passing the switches the Java code
 * gives. 7-Zip's questions (password, overwrite) and its progress are answered and reported
 * through the same Java callbacks the native library would use.
 */
package com.seldarex.unarchiver;

import com.seldarex.arcfilemanager.entity.FileInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each native call starts a 7z process through Run, whose reader thread splits output at newlines,
 * carriage returns and backspaces, keeps progress lines as percent and currentFile, and answers
 * password and overwrite prompts through Questions. nativeGetEntries turns the -slt listing into
 * FileInfo records and counts folders from folder items and the parents of file paths.
 * nativeExecute polls updateStatusInfo every 100 ms, holds or resumes the process with kill
 * signals, and ends it with destroy. If the 7z command is missing, every call throws
 * IllegalStateException.
 */
@Implements(P7Zip.class)
public class ShadowP7Zip {

    /** 7-Zip's commands for UPDATE_OPTION_ADD, _UPDATE, _DELETE, _EXTRACT and _EXTRACT2. */
    private static final String[] COMMANDS = {"a", "u", "d", "x", "e"};
    /** 7-Zip's answers to its overwrite question, in the order of existsCallback's 1 to 6. */
    private static final String OVERWRITE_ANSWERS = "ynasuq";
    private static final Pattern PROGRESS = Pattern.compile("^(\\d+)%(?:\\s+\\d+)?(?:\\s+[-+=.UR]\\s+(.+))?$");

    @RealObject
    private P7Zip realP7Zip;

    /** The version line 7-Zip prints first. */
    @Implementation
    protected static String nativeSayHello() {
        Run run = new Run(Arrays.asList("7z"), null);
        run.finish();
        for (String line : run.lines) {
            if (line.length() > 0)
                return line;
        }
        return null;
    }

    /**
     * Lists every file of the archive with its full inner path, reports the archive's figures
     * through arcInfoCallback, and returns null after reporting a failure.
     */
    @Implementation
    protected ArrayList<FileInfo> nativeGetEntries(String filename) {
        Run run = new Run(Arrays.asList("7z", "l", "-slt", filename), new Questions() {
            @Override
            public String password() {
                return realP7Zip.getPassword();
            }
        });
        int code = run.finish();
        if (run.cancelled) {
            realP7Zip.listErrorCallback("Password required to open " + filename);
            return null;
        }
        if (code != 0) {
            realP7Zip.listErrorCallback(run.errors.isEmpty() ? "Cannot open " + filename : String.join("\n", run.errors));
            return null;
        }
        // Before "----------" come the archive's own properties; after it, one block per item,
        // each closed by an empty line.
        Map<String, String> archiveInfo = new LinkedHashMap<>();
        List<Map<String, String>> items = new ArrayList<>();
        Map<String, String> block = archiveInfo;
        for (String line : run.lines) {
            if (line.equals("----------") || (line.isEmpty() && block != archiveInfo && !block.isEmpty()))
                items.add(block = new LinkedHashMap<>());
            int eq = (line + " ").indexOf(" = ");
            if (eq > 0)
                block.put(line.substring(0, eq), line.substring(Math.min(eq + 3, line.length())));
        }
        ArrayList<FileInfo> files = new ArrayList<>();
        Set<String> folders = new HashSet<>();
        long unpackSize = 0;
        for (Map<String, String> item : items) {
            String path = item.get("Path");
            if (path == null)
                continue;
            if ("+".equals(item.get("Folder")) || item.getOrDefault("Attributes", "").startsWith("D")) {
                folders.add(path);
                continue;
            }
            FileInfo fi = new FileInfo();
            fi.fileName = path;
            fi.size = parseLong(item.get("Size"));
            fi.lastModified = parseTime(item.get("Modified"));
            files.add(fi);
            unpackSize += fi.size;
            for (int i = path.indexOf('/'); i != -1; i = path.indexOf('/', i + 1))
                folders.add(path.substring(0, i));
        }
        StringBuilder extras = new StringBuilder();
        for (String key : new String[]{"Type", "Method", "Solid", "Blocks", "Encrypted"}) {
            if (archiveInfo.containsKey(key))
                extras.append(key).append(" : ").append(archiveInfo.get(key)).append('\n');
        }
        realP7Zip.arcInfoCallback(unpackSize, parseLong(archiveInfo.get("Physical Size")), files.size(),
                folders.size(), extras.toString());
        return files;
    }

    /**
     * Runs one 7-Zip command and reports progress until it ends: updateStatusInfo's 2 stops the
     * command and 1 holds it until the user continues.
     */
    @Implementation
    protected void nativeExecute(final ProgressDialog2 progress, String fname, int option, String[] switches, String[] nameMasks) {
        List<String> command = new ArrayList<>(Arrays.asList("7z", COMMANDS[option], "-bsp1"));
        if (switches != null)
            command.addAll(Arrays.asList(switches));
        command.add("--");
        command.add(fname);
        if (nameMasks != null)
            command.addAll(Arrays.asList(nameMasks));
        Run run = new Run(command, new Questions() {
            @Override
            public String password() {
                return progress.getPassword();
            }

            @Override
            public int overwrite(String fileName) {
                return progress.existsCallback(fileName);
            }
        });
        boolean held = false;
        while (run.process.isAlive()) {
            int state = progress.updateStatusInfo(run.percent, run.currentFile);
            if (state == 2) {
                run.cancelled = true;
                run.signal("-CONT");
                run.process.destroy();
                break;
            }
            if ((state == 1) != held) {
                held = state == 1;
                run.signal(held ? "-STOP" : "-CONT");
            }
            sleep();
        }
        int code = run.finish();
        for (String error : run.errors)
            progress.showErrorDialog(error);
        if (run.cancelled || code == 255)
            progress.archiveError("Operation cancelled");
        else if (code >= 2)
            progress.archiveError(run.errors.isEmpty() ? "7-Zip failed with code " + code : run.errors.get(run.errors.size() - 1));
        else
            progress.taskCompleted();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static long parseTime(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What 7-Zip may ask while it runs. */
    private abstract static class Questions {
        /** The password, or null to give up. */
        public abstract String password();

        /** 1 to 5 answer the overwrite question, 6 quits. */
        public int overwrite(String fileName) {
            return 6;
        }
    }

    /**
     * One 7-Zip process: its output is read on a thread of its own, where progress is noted,
     * errors are collected and questions are answered.
     */
    private static final class Run {
        final Process process;
        final List<String> lines = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        volatile int percent;
        volatile String currentFile;
        volatile boolean cancelled;
        private final Thread reader;
        private final Questions questions;
        private String existingFile;

        Run(List<String> command, Questions questions) {
            this.questions = questions;
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().put("LC_ALL", "C.UTF-8");
            try {
                process = builder.start();
            } catch (IOException e) {
                throw new IllegalStateException("7z (p7zip-full) is not installed", e);
            }
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, "7z output");
            reader.start();
        }

        private void read() {
            StringBuilder segment = new StringBuilder();
            try (InputStreamReader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                int c;
                while ((c = in.read()) != -1) {
                    if (c == '\n' || c == '\r' || c == '\b') {
                        String text = segment.toString();
                        segment.setLength(0);
                        Matcher m = PROGRESS.matcher(text.trim());
                        if (m.matches()) {
                            percent = Integer.parseInt(m.group(1));
                            if (m.group(2) != null)
                                currentFile = m.group(2);
                        } else if (c == '\n') {
                            line(text);
                        }
                        continue;
                    }
                    segment.append((char) c);
                    String text = segment.toString();
                    if (questions != null && text.endsWith("(will not be echoed):")) {
                        segment.setLength(0);
                        String password = questions.password();
                        if (password == null) {
                            cancelled = true;
                            process.destroy();
                        } else {
                            answer(password);
                        }
                    } else if (questions != null && text.endsWith("(Q)uit? ")) {
                        segment.setLength(0);
                        int choice = questions.overwrite(existingFile);
                        if (choice < 1 || choice > 6)
                            choice = 6;
                        answer(String.valueOf(OVERWRITE_ANSWERS.charAt(choice - 1)));
                    }
                }
            } catch (IOException e) {
                // The stream closes when the process is stopped.
            }
        }

        private void line(String text) {
            String line = text.trim();
            lines.add(line);
            if (line.startsWith("Path:") && existingFile == null)
                existingFile = line.substring(5).trim();
            if (line.startsWith("Would you like to replace"))
                existingFile = null;
            if (line.contains("ERROR:") || line.startsWith("WARNING:") || line.startsWith("Wrong password"))
                errors.add(line);
        }

        private void answer(String text) {
            try {
                OutputStream out = process.getOutputStream();
                out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                cancelled = true;
            }
        }

        /** Holds (-STOP) or resumes (-CONT) the process. */
        void signal(String signal) {
            try {
                new ProcessBuilder("kill", signal, String.valueOf(process.pid())).start().waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        /** Waits for the process and its output; returns the exit code. */
        int finish() {
            try {
                int code = process.waitFor();
                reader.join();
                return code;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
