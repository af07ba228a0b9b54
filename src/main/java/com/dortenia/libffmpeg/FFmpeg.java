/*
 * Runs ffmpeg as a child process in two ways. execute starts one command at a time on its own
 * thread and reports through handler callbacks posted to the main looper. executeSync blocks the
 * caller and may run alongside others. Both read the merged output line by line until the stream
 * ends, then take the exit code. The running async command and the list of sync processes are
 * guarded by the FFmpeg instance's monitor, which lets killRunningProcesses destroy every running
 * process.
 */
package com.dortenia.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortenia.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the ffmpeg program found on the PATH, with its stderr merged into stdout.
 */
public class FFmpeg {
    /** Result of avtools.initlib as a string; "0" means not initialised. */
    public static String initCode = "0";

    private static FFmpeg instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Process> syncProcesses = new ArrayList<Process>();
    private AsyncCommand asyncCommand = null;

    private FFmpeg() {
    }

    /**
     * Created lazily; synchronized so concurrent callers get the same instance.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static Process startProcess(String[] args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        // ffmpeg logs to stderr, so merging lets one reader drain all output and the process never
        // stalls on a full, unread pipe.
        builder.redirectErrorStream(true);
        return builder.start();
    }

    /**
     * Runs one command on a background thread; the handler hears onStart, onProgress for each
     * output line, onSuccess or onFailure by exit code, then onFinish. A killed command reports
     * nothing more.
     */
    public synchronized void execute(String[] args, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        // Rejected rather than queued; the slot frees when the final callback runs or on a kill.
        if (asyncCommand != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        asyncCommand = new AsyncCommand(args, handler);
        new Thread(asyncCommand).start();
    }

    /**
     * Runs one command and waits for it to end.
     */
    public CommandResult executeSync(String[] args) {
        Process process;
        try {
            process = startProcess(args);
        } catch (IOException e) {
            // A start failure is reported as a failed result holding the exception text, not
            // thrown.
            return new CommandResult(false, e.toString());
        }
        synchronized (this) {
            // Registered before reading so killRunningProcesses can destroy it; destroying ends
            // the read loop and the run is then reported as a failure.
            syncProcesses.add(process);
        }
        StringBuilder output = new StringBuilder();
        int exitCode = -1;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.toString());
            process.destroy();
        }
        synchronized (this) {
            syncProcesses.remove(process);
        }
        // exitCode stays -1 after an exception, so that case also reads as a failure.
        return new CommandResult(exitCode == 0, output.toString());
    }

    public synchronized void killRunningProcesses() {
        if (asyncCommand != null) {
            // Set under the lock before destroying. asyncCommand is cleared here, not in the
            // dropped final callback, so execute can start another command at once.
            asyncCommand.killed = true;
            // process is still null if the thread has not started ffmpeg yet; run then sees killed
            // and destroys the process itself.
            if (asyncCommand.process != null) {
                asyncCommand.process.destroy();
            }
            asyncCommand = null;
        }
        for (Process process : syncProcesses) {
            process.destroy();
        }
        syncProcesses.clear();
    }

    private class AsyncCommand implements Runnable {
        private final String[] args;
        private final ExecuteBinaryResponseHandler handler;
        private Process process = null;
        private boolean killed = false;

        AsyncCommand(String[] args, ExecuteBinaryResponseHandler handler) {
            this.args = args;
            this.handler = handler;
        }

        /** Runs r on the main thread unless this command was killed by then. */
        private void post(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // killed is checked on the main thread at delivery time, so callbacks already
                    // queued before a kill are dropped too.
                    synchronized (FFmpeg.this) {
                        if (killed) {
                            return;
                        }
                    }
                    r.run();
                }
            });
        }

        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onStart();
                }
            });
            StringBuilder output = new StringBuilder();
            int exitCode = -1;
            try {
                Process p = startProcess(args);
                synchronized (FFmpeg.this) {
                    process = p;
                    if (killed) {
                        p.destroy();
                    }
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                // Each line is both collected for the final result and posted as progress.
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progressLine = line;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onProgress(progressLine);
                        }
                    });
                }
                exitCode = p.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e.toString());
            }
            final boolean success = (exitCode == 0);
            final String result = output.toString();
            post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the callbacks, so onFinish may start the next command.
                    synchronized (FFmpeg.this) {
                        asyncCommand = null;
                    }
                    if (success) {
                        handler.onSuccess(result);
                    } else {
                        handler.onFailure(result);
                    }
                    handler.onFinish();
                }
            });
        }
    }
}
