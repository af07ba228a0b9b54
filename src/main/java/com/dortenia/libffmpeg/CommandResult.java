package com.dortenia.libffmpeg;

/**
 * Outcome of a blocking ffmpeg run: success is a zero exit code, output the merged program output.
 */
public class CommandResult {
    public final boolean success;
    public final String output;

    public CommandResult(boolean success, String output) {
        this.success = success;
        this.output = output;
    }
}
