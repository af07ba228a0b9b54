/*
 * Static helpers and shared state for the app's screens and services. initWorkDirs fixes the
 * working and scratch paths that the listing, caching and logging helpers build on, so it must run
 * before them; storageDir is not set here. Media facts come from parsing the text report that
 * ffmpeg prints for "-i": duration, stream presence, sample rate and codec all start from
 * getDurationInfo, and matchPrefix picks out the stream line. Other helpers convert files to
 * cached wavs, resolve picked Uris to paths, open or share files through Uris, force an
 * AlertDialog's showing flag, and wrap integer preferences.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dortenia.avtools_pro.R;
import com.dortenia.libffmpeg.FFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static String logTag = "avtools";

    /** The user's output folder on external storage. */
    public static String workDir = null;
    /** The app's data folder, set by MainActivity. */
    public static String storageDir = null;
    /** Scratch folder, ending with "/". */
    public static String transcodeDir = null;
    /** MainActivity's log file. */
    public static String logFilePath = null;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    public static long maxFileSize = 4 * 1024 * 1024;
    public static String ttsPcmPath = null;
    public static String voice2TxtPcmPath = null;
    public static String voice2TxtWavPath = null;
    public static String voice2PlayWavPath = null;
    public static boolean storageWritable = false;

    /** Output files, newest first. */
    public static ArrayList<String> audioFileList = new ArrayList<String>();

    /**
     * Matched with lookingAt against trimmed lines, so a line must start with "Stream #"; a line
     * such as "Stream #0:0: Audio: mp3, 44100 Hz" matches.
     */
    private static final Pattern audioStreamPattern = Pattern.compile("Stream #.*: Audio:.*");
    private static final Pattern videoStreamPattern = Pattern.compile("Stream #.*: Video:.*");

    public static void initWorkDirs() {
        workDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/avtools";
        transcodeDir = workDir + "/.transcode/";
        logFilePath = workDir + "/avtools.log";
        ttsPcmPath = transcodeDir + "tts.pcm";
        voice2TxtPcmPath = transcodeDir + "voice2txt.pcm";
        voice2TxtWavPath = transcodeDir + "voice2txt.wav";
        voice2PlayWavPath = transcodeDir + "voice2play.wav";

        File dir = new File(transcodeDir);
        // mkdirs also makes workDir, the scratch folder's parent, and returns false when the
        // folders already exist, so the result is judged by the checks below instead.
        dir.mkdirs();
        storageWritable = dir.isDirectory() && dir.canWrite();
    }

    /**
     * Lists the files of the work and storage folders, newest first, leaving out hidden files and
     * the log file.
     */
    public static void refreshAudioList() {
        ArrayList<File> files = new ArrayList<File>();
        // A null folder, as storageDir is until it is set, is skipped.
        for (String dirPath : new String[] { workDir, storageDir }) {
            if (dirPath == null) {
                continue;
            }
            File[] entries = new File(dirPath).listFiles();
            // listFiles gives null when the folder is missing or unreadable.
            if (entries == null) {
                continue;
            }
            for (File file : entries) {
                // Names starting with "." are skipped, which also hides the scratch folder and the
                // cached wavs made by cachedWavName.
                if (file.isFile() && !file.getName().startsWith(".")
                        && !file.getAbsolutePath().equals(logFilePath)) {
                    files.add(file);
                }
            }
        }
        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // The arguments are reversed so that larger timestamps, the newer files, come
                // first.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        // Cleared only after the new list is sorted, then filled with absolute paths.
        audioFileList.clear();
        for (File file : sorted) {
            audioFileList.add(file.getAbsolutePath());
        }
    }

    public static String buildWorkPath(String name) {
        return workDir + "/" + name;
    }

    /**
     * True when a new file can be made at path: nothing is there yet and the name is accepted.
     */
    public static boolean checkFileName(Context context, String path) {
        File file = new File(path);
        try {
            // Tests the name by really creating the file: false means something already exists
            // there, and an IOException means the name or the folder was refused.
            if (!file.createNewFile()) {
                return false;
            }
            // The probe file is removed, so only the check's result is left.
            file.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isInStorage(String path) {
        // The trailing "/" keeps a sibling such as storageDir + "2/x" from counting as inside.
        return storageDir != null && path.startsWith(storageDir + "/");
    }

    /** "/a/b/song.mp3" gives "song". */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".hidden" whole; "a.b.mp3" gives "a.b".
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    /** Cuts s to max characters, keeping its head and tail around "...". */
    public static String ellipsize(String s, int max) {
        if (s.length() <= max) {
            return s;
        }
        // For length 20 and max 10: tail = 3 and head = 4, so 4 + 3 + 3 = 10 characters; max must
        // be at least 3 or substring throws.
        int tail = (max - 3) / 2;
        int head = max - 3 - tail;
        return s.substring(0, head) + "..." + s.substring(s.length() - tail);
    }

    /** False when the copy failed. */
    public static boolean copyFile(String src, String dst, boolean append) {
        try {
            InputStream in = new FileInputStream(src);
            // With append the source is added to the end of dst; otherwise dst is replaced.
            OutputStream out = new FileOutputStream(dst, append);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // Sized from the length at the start; the int cast limits this to files under 2 GB.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int offset = 0;
        int n;
        // read may return fewer bytes than asked, so it loops until the array is full or the
        // stream ends.
        while (offset < data.length && (n = in.read(data, offset, data.length - offset)) != -1) {
            offset += n;
        }
        in.close();
        return data;
    }

    /**
     * The path of an existing file behind a picked file or content Uri, or null.
     */
    public static String getExistingFilePath(Context context, Uri uri) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document id such as "primary:Music/a.mp3" splits into the volume and the path
            // under it.
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && "primary".equals(parts[0]) && parts.length > 1) {
                // Only the primary volume is mapped, to the external storage root.
                path = Environment.getExternalStorageDirectory() + "/" + parts[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())
                    && parts.length > 1) {
                // The number after the colon is used as an id in the audio table, whatever type
                // the id's prefix names.
                Uri mediaUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(parts[1]));
                path = queryDataColumn(context, mediaUri);
            }
        } else if ("content".equals(uri.getScheme())) {
            path = queryDataColumn(context, uri);
        }
        // Every route ends here, so only a path to an existing regular file is returned.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return path;
    }

    private static String queryDataColumn(Context context, Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure of the query gives null rather than an exception, and the cursor is
            // closed in every case.
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * ffmpeg's report on the file (what "ffmpeg -i" prints), or null when it can't be read.
     */
    public static String getDurationInfo(String path, FFmpeg ffmpeg) {
        String output = ffmpeg.executeSync(new String[] { "-hide_banner", "-i", path }).output;
        // A report without "Duration:" is taken to mean ffmpeg could not read the input.
        if (output == null || !output.contains("Duration:")) {
            return null;
        }
        return output;
    }

    /** Whole seconds of the file's duration, or -1 when it can't be read. */
    public static int getAudioDurationSec(String path) {
        String info = getDurationInfo(path, FFmpeg.getInstance(MainActivity.instance));
        if (info == null) {
            return -1;
        }
        // "Duration: 01:02:05.40" gives 3600 + 120 + 5 = 3725 with the fraction dropped;
        // "Duration: N/A" does not match and gives -1.
        Matcher m = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d)").matcher(info);
        if (!m.find()) {
            return -1;
        }
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Integer.parseInt(m.group(3));
    }

    /** True when the report lists no video stream. */
    public static boolean isPureAudio(String info) {
        // info must not be null, because split is called on it; a report with an audio line but no
        // video line gives true.
        return matchPrefix(info, videoStreamPattern) == null;
    }

    /** The first line of text (leading blanks removed) that starts with pattern, or null. */
    public static String matchPrefix(String text, Pattern pattern) {
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (pattern.matcher(trimmed).lookingAt()) {
                return trimmed;
            }
        }
        return null;
    }

    public static boolean hasAudioStream(String path, FFmpeg ffmpeg) {
        String info = getDurationInfo(path, ffmpeg);
        // False both when ffmpeg cannot read the file and when its report lists no audio stream.
        return info != null && matchPrefix(info, audioStreamPattern) != null;
    }

    /** The audio stream's sample rate in Hz, or -1 when unknown. */
    public static int getSampleRate(String path, FFmpeg ffmpeg) {
        String info = getDurationInfo(path, ffmpeg);
        if (info == null) {
            return -1;
        }
        String stream = matchPrefix(info, audioStreamPattern);
        if (stream == null) {
            return -1;
        }
        Matcher m = Pattern.compile("(\\d+) Hz").matcher(stream);
        // The first number followed by " Hz" on the stream line, e.g. 44100 from "Audio: mp3,
        // 44100 Hz, stereo".
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Whole seconds of the "time=HH:MM:SS.xx" in an ffmpeg progress line, 0 when none. */
    public static int parseTimeSeconds(String line) {
        // "time=00:01:05.32" gives 65; a line without a time gives 0.
        Matcher m = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d)").matcher(line);
        if (!m.find()) {
            return 0;
        }
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Integer.parseInt(m.group(3));
    }

    private static String cachedWavName(String path) {
        // Built from the whole source path, so each source gets its own entry: "/sdcard/a.mp3"
        // becomes transcodeDir + "._sdcard_a.mp3". The leading dot hides it from refreshAudioList,
        // and the name keeps the source's extension.
        return transcodeDir + "." + path.replace("/", "_");
    }

    /** AsrService's cached wav of path, or null when there is none. */
    public static String findCachedWav(String path) {
        String wav = cachedWavName(path);
        return new File(wav).exists() ? wav : null;
    }

    /**
     * Converts path to a mono 16-bit wav at rate under the cache name, reusing a cached one unless
     * overwrite is set. Returns the wav's path, or null on failure.
     */
    public static String audioToWav(String path, FFmpeg ffmpeg, int rate, boolean overwrite) {
        String wav = cachedWavName(path);
        // The cache is keyed by path alone, so a changed source at the same path reuses the old
        // wav unless overwrite is set.
        if (!overwrite && new File(wav).exists()) {
            return wav;
        }
        // -y overwrites an old cache file, -vn drops video, and pcm_s16le with -ac 1 gives mono
        // 16-bit samples at the given rate.
        String[] cmd = { "-i", path, "-y", "-v", "fatal", "-vn", "-f", "wav",
                "-acodec", "pcm_s16le", "-ac", "1", "-ar", String.valueOf(rate), wav };
        if (!ffmpeg.executeSync(cmd).success) {
            // Deletes any partly written output so that a later call does not take it for a cache
            // hit.
            new File(wav).delete();
            return null;
        }
        return wav;
    }

    public static void showToastById(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static void setDialogShowing(DialogInterface dialog, boolean showing) {
        try {
            // Reflection on Dialog's private showing flag; if the field cannot be reached, the
            // error is printed and the dialog behaves as usual.
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Lets the AlertDialog close after the button being handled. */
    public static void showDialog(DialogInterface dialog) {
        setDialogShowing(dialog, true);
    }

    /** Keeps the AlertDialog open after the button being handled. */
    public static void hideDialog(DialogInterface dialog) {
        setDialogShowing(dialog, false);
    }

    private static Uri getFileUri(Context context, String path) {
        if (isInStorage(path)) {
            // Files under storageDir go through the FileProvider authority; other paths get a
            // plain file Uri.
            return FileProvider.getUriForFile(context, "com.dortenia.avtools.fileprovider", new File(path));
        }
        return Uri.fromFile(new File(path));
    }

    private static String getMimeType(String path) {
        // Only ".txt" counts as text; every other path is offered as audio.
        return path.endsWith(".txt") ? "text/plain" : "audio/*";
    }

    public static void openFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets the
        // viewer open FileProvider Uris.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(getFileUri(context, path), getMimeType(path));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles this Uri and type.
            showToastById(context, R.string.noAudioPlayerStr);
        }
    }

    public static void shareFile(Activity activity, String path, boolean isSpecial) {
        Uri uri;
        // The caller decides through isSpecial whether the FileProvider Uri is used, instead of
        // the isInStorage test that getFileUri applies.
        if (isSpecial) {
            uri = FileProvider.getUriForFile(activity, "com.dortenia.avtools.fileprovider", new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }

    public static void showFileInfo(Activity activity, String path, String codec) {
        File file = new File(path);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
        // 1536 bytes gives "1.50 KB".
        String size = String.format("%.2f KB", file.length() / 1024.0);
        new FileInfoDialog.Builder(activity)
                .setFilePath(path)
                .setCreateTime(time)
                .setFileSize(size)
                .setFileCodec(codec)
                .setPositiveButton(activity.getString(R.string.okStr), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /** Shows the file info with the audio stream ffmpeg reports as its codec. */
    public static void showMediaInfo(FFmpeg ffmpeg, Activity activity, String path) {
        String codec = "";
        String info = getDurationInfo(path, ffmpeg);
        if (info != null) {
            String stream = matchPrefix(info, audioStreamPattern);
            if (stream != null) {
                // Keeps the text after "Audio:", e.g. "mp3, 44100 Hz, stereo"; codec stays empty
                // when there is no audio line.
                codec = stream.substring(stream.indexOf("Audio:") + "Audio:".length()).trim();
            }
        }
        showFileInfo(activity, path, codec);
    }

    /** True while a conversion, a recognition or a synthesis runs. */
    public static boolean isBusy() {
        // A null binder counts as idle, and synthesis counts as running while ttsText is non-null.
        return (AudioFragment.convertBinder != null && AudioFragment.convertBinder.isConverting())
                || (Voice2TextFragment.asrBinder != null && Voice2TextFragment.asrBinder.isAsrRunning())
                || TTSFragment.ttsText != null;
    }

    public static int getIntPref(SharedPreferences prefs, String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void putIntPref(SharedPreferences prefs, String key, int value) {
        // apply returns at once and writes in the background.
        prefs.edit().putInt(key, value).apply();
    }

    public static int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static int min(int a, int b) {
        return (a < b) ? a : b;
    }
}
