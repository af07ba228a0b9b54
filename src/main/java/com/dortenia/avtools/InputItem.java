/*
 * Holds one input file and its trim window as "HH:MM:SS" strings, along with helpers that convert
 * between seconds and those strings. A new item spans 00:00:00 to the file length, with volume,
 * pitch and speed at "100". The display getters drop the hour field when the end time's hour is
 * 00.
 */
package com.dortenia.avtools;

public class InputItem {
    String filePath;
    String startTime, startLabel, fullStart;
    String endTime, endLabel, fullEnd;
    String volume, pitch, speed;

    InputItem(String filePath, String endTime) {
        this.filePath = filePath;
        this.startTime = this.startLabel = this.fullStart = "00:00:00";
        this.endTime = this.endLabel = this.fullEnd = endTime;
        this.volume = this.pitch = this.speed = "100";
    }

    /**
     * Reads "HH:MM:SS" when the string is longer than five characters and "MM:SS" otherwise, by
     * fixed positions; "01:02:03" gives 3723 and "02:03" gives 123.
     */
    public static int toSeconds(String dt) {
        int hh, mm, ss;
        if (dt.length() > 5) {
            hh = Integer.valueOf(dt.substring(0, 2));
            mm = Integer.valueOf(dt.substring(3, 5));
            ss = Integer.valueOf(dt.substring(6, 8));
        } else {
            hh = 0;
            mm = Integer.valueOf(dt.substring(0, 2));
            ss = Integer.valueOf(dt.substring(3, 5));
        }
        return hh * 3600 + mm * 60 + ss;
    }

    /**
     * Splits the value into hours, minutes and seconds, each zero-padded to at least two digits;
     * 3723 becomes "01:02:03".
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        seconds %= 60;

        return padTwoDigits(hours) + ":" +
                padTwoDigits(minutes) + ":" +
                padTwoDigits(seconds);
    }

    /**
     * Drops the leading "HH:" from label when fullTime's hour is zero; a label of "00:04:10"
     * becomes "04:10".
     */
    public static String stripZeroHour(String label, String fullTime) {
        int hours = Integer.valueOf(fullTime.substring(0, 2));
        if (hours == 0)
            return label.substring(3);
        else
            return label;
    }

    /**
     * Works like formatSeconds but omits the hour part when it is zero: 125 gives "02:05" and 3725
     * gives "01:02:05".
     */
    public static String formatShortSeconds(int seconds) {
        int hours = seconds / 3600;
        seconds -= hours * 3600;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        seconds %= 60;
        String result;
        if (hours > 0)
            result = padTwoDigits(hours) + ":" +
                    padTwoDigits(minutes) + ":" +
                    padTwoDigits(seconds);
        else
            result = padTwoDigits(minutes) + ":" +
                    padTwoDigits(seconds);

        return result;

    }

    private static String padTwoDigits(int number) {
        return String.format("%02d", number);
    }

    /**
     * All four text getters test endTime's hour, so start and end share one format; with endTime
     * "00:05:00", a start of "00:01:30" shows as "01:30".
     */
    String getStartText() {
        String text;
        int hh = Integer.valueOf(endTime.substring(0, 2));
        if (hh == 0)
            text = startTime.substring(3);
        else
            text = startTime;
        return text;
    }

    String getEndText() {
        String text;
        int hh = Integer.valueOf(endTime.substring(0, 2));
        if (hh == 0)
            text = endTime.substring(3);
        else
            text = endTime;
        return text;
    }

    String getStartLabelText() {
        String text;
        int hh = Integer.valueOf(endTime.substring(0, 2));
        if (hh == 0)
            text = startLabel.substring(3);
        else
            text = startLabel;
        return text;
    }

    String getEndLabelText() {
        String text;
        int hh = Integer.valueOf(endTime.substring(0, 2));
        if (hh == 0)
            text = endLabel.substring(3);
        else
            text = endLabel;
        return text;
    }

    int getStartSeconds() {
        return toSeconds(startTime);
    }

    int getEndSeconds() {
        return toSeconds(endTime);
    }

    /**
     * Is zero or negative when start is not before end; validateInputs leaves such items out of
     * its total.
     */
    int getDurationSeconds() {
        return getEndSeconds() - getStartSeconds();
    }

    /**
     * fullEnd starts as the file length passed to the constructor.
     */
    int getFullEndSeconds() {
        return toSeconds(fullEnd);
    }

}
