/*
 * Turns the text shown in the result view into one audio file. It cuts the text into
 * punctuation-bounded chunks and sends each chunk to one of four speech engines chosen from the
 * settings. A tap on the run button first asks for an output file name, then startTTS resets the
 * shared text state and starts the AsyncTask for that engine; while a run is active the same tap
 * offers to cancel it instead. Each task loops on its background thread: take the next chunk,
 * synthesize it into the temporary file at Utils.ttsPcmPath, append that file to outputPath,
 * advance textOffset and report progress. ttsText, textLength, textOffset, chunkSize and
 * outputPath are shared between the fragment and the running task, and finishTTS, called from each
 * task's onPostExecute or onCancelled, cleans up, updates the UI and resets them.
 */
package com.dortenia.avtools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.dortenia.avtools_pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TTSFragment extends InputFragment {
	/**
	 * Count of characters in the same literal as punctuationString (ten); nextTextChunk loops over
	 * that many indexes, so the two strings must stay identical.
	 */
	private static final int punctuationCount = "\uff0c\u3002\uff1b\uff1f\uff01,.;!?".length();
	/**
	 * Text of the current run, copied from resultText in startTTS; null before the first run and
	 * again after finishTTS.
	 */
	public static String ttsText = null;
	/**
	 * Full path of the file being written, set from the name dialog just before startTTS;
	 * finishTTS reads it to publish or delete the result.
	 */
	private static String outputPath = null;

	// Text chunks are cut after the last of these punctuation marks
	private static final String punctuationString = "\uff0c\u3002\uff1b\uff1f\uff01,.;!?";

	/**
	 * Maximum characters per chunk, set per engine in startTTS to 500, 300, 100 or 1024.
	 */
	private int chunkSize = 1024;
	/**
	 * textOffset is the index of the first character not yet synthesized; tasks advance it on
	 * their background thread after each chunk's audio is appended, and a run ends when it reaches
	 * textLength.
	 */
	private int textLength = 0;
	private int textOffset = 0;

	private TextView resultText;
	private ScrollView resultScroll;
	private SpeechSynthesizer synthesizer;

	/**
	 * Last task started for each engine; cancelTTS cancels any that are set and nulls them.
	 */
	private RunBaiduRestAPI baiduTask = null;
	private RunAliRestAPI aliTask = null;
	private RunYoutuAPI youtuTask = null;
	private XunfeiTTS xunfeiTask = null;

	/**
	 * Reports the result of creating the synthesizer in onCreateView; any nonzero code is shown in
	 * a toast.
	 */
	private InitListener initListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(Utils.logTag, "InitListener init() code = " + code);
			if (code != 0) {
				Utils.showToast(getActivity(), "初始化失败,错误码：" + code);
			}
		}
	};

	/**
	 * Appends the whole contents of inName to outs in 4 KB blocks and leaves outs open for the
	 * next chunk. Returns -1 when inName does not exist or a read or write throws, otherwise 0.
	 */
	private int copyFileInto(FileOutputStream outs, String inName) {
		try {
			byte[] buffer = new byte[4*1024];
			int byteNow;
			File inFile = new File(inName);
			if (!inFile.exists()) {
				return -1;
			}
			FileInputStream ins = new FileInputStream(inName);
			while ((byteNow = ins.read(buffer)) != -1) {
				outs.write(buffer, 0, byteNow);
			}
			ins.close();
		} catch (Exception e) {
			Log.d(Utils.logTag, "Open/read/write file failed");
			return -1;
		}

		return 0;
	}

	/**
	 * Always deletes the temporary per-chunk file. On success the passed toast id is ignored and
	 * is chosen by whether the output is non-empty; an empty output is deleted and reported as a
	 * failure. On failure or cancel the partial output is deleted. It then resets the shared text
	 * state so the next run starts at offset 0.
	 */
	private void finishTTS(int toastId, boolean needDelFile) {
		Log.d(Utils.logTag, "finishTTS: start");
		
		releaseWakeLock();

		File ttsPcmFile = new File(Utils.ttsPcmPath);
		if (ttsPcmFile.exists()) {
			ttsPcmFile.delete();
		}

		File outputFile = new File(outputPath);
		if (!needDelFile) { // is successful
			if (outputFile.exists() && outputFile.length() > 0) {
				OutputFragment.receiveNewFile(outputPath);
				toastId = R.string.execSuccessViewOutStr;
			} else {
				Log.d(Utils.logTag, "finishTTS: get an emptry output file");
				outputFile.delete();
				toastId = R.string.execFailStr;
			}
		} else { // is fail
			if (outputFile.exists()) {
				outputFile.delete();
			}
		}

		// Android resource ids are positive, so this check only skips a zero or negative id.
		if (toastId > 0) {
			Utils.showToastById(activity, toastId);
		}

		progressBar.setVisibility(View.GONE);
		// Restoring the execStr label marks the run as over; onInputReady compares the button text
		// with execStr to choose between starting a run and offering to cancel one.
		execButton.setText(activity.getString(R.string.execStr));
		ttsText = null;
		textLength = 0;
		textOffset = 0;
		Log.d(Utils.logTag, "finishTTS: end");
	}

	/**
	 * Maps the selected engine name to an engine key by substring, tested in this order, so a name
	 * containing both "baidu" and another keyword gives "baidu"; a name matching none becomes
	 * "xunfei".
	 */
	private String selectEngine() {
		int index = SettingFragment.selectedIndex;
		String engine = SettingFragment.engineNames[index];

		if (engine.contains("baidu")) {
			return "baidu";
		} else if (engine.contains("xiaogang") || engine.contains("xiaoyun")) {
			return "ali";
		} else if (engine.contains("youtu")) {
			return "youtu";
		} else {
			return "xunfei";
		}
	}

	/**
	 * Returns the part of the selected voice entry before its first '-', so "a-b-c" gives "a".
	 * With no '-', indexOf returns -1 and substring(0, -1) throws.
	 */
	private String getVoiceId() {
		int index = SettingFragment.selectedIndex;
		String entry = SettingFragment.voiceEntries[index];
		int seperatorIndex = entry.indexOf('-');

		return entry.substring(0, seperatorIndex);
	}

	/**
	 * Returns everything after the first '-', so "a-b-c" gives "b-c"; with no '-' the index -1
	 * plus one yields the whole entry.
	 */
	private String getVoiceSuffix() {
		int index = SettingFragment.selectedIndex;
		String entry = SettingFragment.voiceEntries[index];
		int seperatorIndex = entry.indexOf('-');

		return entry.substring(seperatorIndex + 1);
	}

	/**
	 * The xunfei path saves WAV (see applyParameters and WavMergeUtils), so its file name ends in
	 * .wav; the other engines' chunks are copied byte for byte into a file ending in .mp3.
	 */
	private String getAudioExtension() {
		if (selectEngine().contains("xunfei")) {
			return ".wav";
		} else {
			return ".mp3";
		}
	}

	private String getVoiceName() {
		int index = SettingFragment.selectedIndex;
		return SettingFragment.engineNames[index];
	}

	/**
	 * Called on the UI thread once outputPath is set. execute() runs onPreExecute at once, and
	 * that reads textLength to size the progress bar, so the text state is filled in before any
	 * task starts.
	 */
	private void startTTS() {
		Log.d(Utils.logTag, "startTTS: start");

		acquireWakeLock();
		
		// Any label other than execStr marks a run as active.
		execButton.setText(getString(R.string.execTtsStr));
		String ttsEngine = selectEngine();

		ttsText = resultText.getText().toString();
		textLength = ttsText.length();
		textOffset = 0;

		// Each engine gets its own chunk limit before its task starts, because nextTextChunk reads
		// chunkSize on the background thread.
		if (ttsEngine.contains("baidu")) {
			chunkSize = 500;
			baiduTask = new RunBaiduRestAPI();
			baiduTask.execute();
		} else if (ttsEngine.contains("ali")) {
			chunkSize = 300;
			aliTask = new RunAliRestAPI();
			aliTask.execute();
		} else if (ttsEngine.contains("youtu")) {
			chunkSize = 100;
			youtuTask = new RunYoutuAPI();
			youtuTask.execute();
		} else {
			chunkSize = 1024;
			xunfeiTask = new XunfeiTTS();
			xunfeiTask.execute();
		}
		
		Log.d(Utils.logTag, "startTTS: end");
	}

	/**
	 * Returns the next piece of ttsText starting at textOffset, at most chunkSize characters long.
	 * If the piece does not reach the end of the text, it is cut just before the last punctuation
	 * mark it contains, and that mark starts the next piece. Example: chunkSize 10 and text
	 * "ab,cdefghijklm" gives the window "ab,cdefghi" and returns "ab". A window with no mark after
	 * its first character, or the final window, is returned whole.
	 */
	private String nextTextChunk() {
		// Clamping to textLength makes the final window shorter than chunkSize when little text is
		// left.
		int nextOffset = Utils.min(textOffset + chunkSize, textLength);
		String chunk = ttsText.substring(textOffset, nextOffset);
		// The final window is returned whole even if it ends mid-sentence, since nothing follows
		// it.
		if (nextOffset == textLength) {
			return chunk;
		}

		// Keeps the highest index of any of the punctuation characters; stays -1 when the window
		// has none.
		int last = -1;
		for (int i = 0; i < punctuationCount; i++) {
			char punctuation = punctuationString.charAt(i);
			int idx = chunk.lastIndexOf(punctuation);
			if (idx > last) {
				last = idx;
			}
		}

		// A mark only at index 0 would give an empty chunk, textOffset would never advance and the
		// loop would repeat forever, so such a window is returned whole.
		if (last <= 0) {
			return chunk;
		} else {
			return chunk.substring(0, last);
		}
	}

	/**
	 * A second call does nothing because each field is nulled. cancel(true) makes the task's loop
	 * end at its next isCancelled check and interrupts its thread; AsyncTask then calls
	 * onCancelled instead of onPostExecute.
	 */
	private void cancelTTS() {
		if (baiduTask != null) {
			baiduTask.cancel(true);
			baiduTask = null;
		}
		if (aliTask != null) {
			aliTask.cancel(true);
			aliTask = null;
		}
		if (youtuTask != null) {
			youtuTask.cancel(true);
			youtuTask = null;
		}
		if (xunfeiTask != null) {
			// The synthesizer is stopped first; the interrupt from cancel(true) then wakes
			// doInBackground from lock.wait with an InterruptedException.
			synthesizer.stopSpeaking();
			xunfeiTask.cancel(true);
			xunfeiTask = null;
		}
	}

	/**
	 * Only the Yes button calls cancelTTS; No just closes the dialog. XunfeiTTS also shows this
	 * dialog when a chunk reports an error.
	 */
	public void showCancelConfirm() {
		new AlertDialog.Builder(activity)
				.setMessage(getString(R.string.execConfirmStr))
				.setPositiveButton(getString(R.string.yesStr),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelTTS();
							}
						})
				.setNegativeButton(getString(R.string.noStr), null).show();
	}

	@Override
	public void onInputReady() {
		// A label other than execStr means a run is active, so the tap offers cancellation instead
		// of starting a second run.
		if (!execButton.getText().toString()
				.equals(getString(R.string.execStr))) {
			showCancelConfirm();
			return;
		}

		// set up dialog
		final EditText input = new EditText(activity);

		String id = getVoiceId();
		String suffix = getVoiceSuffix();
		String message = String.format(getString(R.string.execTTSFnameStr),
				id, suffix);

		// Locale.ENGLISH keeps the timestamp digits ASCII whatever the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss",
				Locale.ENGLISH);

		String string = sdf.format(new Date()) + "-"
				+ getString(R.string.ttsTabStr);
		input.setText(string);

		AlertDialog.Builder fNameDialog = new AlertDialog.Builder(activity);
		fNameDialog.setCancelable(true);
		fNameDialog.setView(input);
		fNameDialog.setMessage(message);
		fNameDialog.setPositiveButton(activity.getString(R.string.okStr),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString();
						// An empty name starts no run.
						if (name.isEmpty()) {
							Utils.showDialog(dialog);
							return;
						}
						// Colons, commas, semicolons (ASCII and the two escaped forms), line
						// breaks and spaces each become '-', so "my file:1" turns into "my-file-1"
						// before the extension is added.
						name = name.replaceAll(
								":|,|;|\uff0c|\uff1b|\n|\r| ", "-");
						String newPath = Utils.buildWorkPath(name
								+ getAudioExtension());

						// A path rejected by Utils.checkFileName shows a toast and starts nothing.
						if (!Utils.checkFileName(activity, newPath)) {
							Utils.showToastById(activity,
									R.string.invalidFileNameStr);
							Utils.hideDialog(dialog);
							return;
						}
						Utils.showDialog(dialog);
						// outputPath must be set before startTTS, because the tasks write to it
						// and finishTTS publishes or deletes it.
						outputPath = newPath;
						startTTS();
					}
				});
		fNameDialog.setNegativeButton(activity.getString(R.string.cancelStr),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.showDialog(dialog);
					}
				});
		AlertDialog alertDialog = fNameDialog.create();
		alertDialog.show();

	}

	@Override
	public boolean validateInputs() {
		// Only empty text is rejected; text made only of whitespace passes.
		if (resultText.getText().toString().isEmpty()) {
			Utils.showToastById(activity, R.string.noInputStr);
			return false;
		}
		return true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Utils.logTag, "TTSFragment:onCreateView");

		allowAddFromDir = false;
		saveAllCallback = null;

		View v = inflater.inflate(R.layout.activity_tts, container, false);

		initViews(v);

		// resultText is the source text for both startTTS and validateInputs.
		resultText = (TextView) v.findViewById(R.id.resultTxt);
		resultScroll = (ScrollView) v.findViewById(R.id.resultScrollView);

		// The speech utility is created before the synthesizer; if createSynthesizer yields null,
		// XunfeiTTS fails at once.
		SpeechUtility.createUtility(getActivity(), "appid=YOUR_XUNFEI_APP_ID");
		synthesizer = SpeechSynthesizer.createSynthesizer(getActivity(),
				initListener);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any running task, so its loop ends when it next checks isCancelled.
		cancelTTS();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs the xunfei engine. synthesizeToUri returns before the audio is ready, so doInBackground
	 * waits on lock after each chunk until synthListener signals, then merges the temp WAV into
	 * outputPath.
	 */
	class XunfeiTTS extends AsyncTask<String, Integer, Void> {
		private int retryCount = 0;
		private int segmentIndex = 0;
		private String engineType = "cloud";
		private boolean failed = false;
		private Object lock = new Object();
		// Set with the notify, so a wakeup that comes before the wait is not lost.
		private boolean notified = false;

		/**
		 * Completion or pause wakes the waiting loop; buffer and speak progress wake it only once
		 * the task is cancelled, so a cancel is noticed while a chunk is still being produced. A
		 * completion error sets failed and offers cancellation.
		 */
		private SynthesizerListener synthListener = new SynthesizerListener() {
			@Override
			public void onSpeakBegin() {

			}

			@Override
			public void onSpeakPaused() {
				notifyWaiter();
			}

			@Override
			public void onCompleted(SpeechError error) {
				if (null != error) {
					failed = true;
					showCancelConfirm();
				}
				notifyWaiter();
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

			}

			@Override
			public void onBufferProgress(int percent, int beginPos, int endPos,
					String info) {
				checkCancelled();
			}

			@Override
			public void onSpeakProgress(int percent, int beginPos, int endPos) {
				checkCancelled();
			}

			@Override
			public void onSpeakResumed() {
				
			}
		};
		
		private void notifyWaiter() {
			synchronized (lock) {
				notified = true;
				lock.notify();
			}
		}
		
		private void checkCancelled() {
			if (this.isCancelled()) {
				notifyWaiter();
			}
		}

		/**
		 * Called once per run before the first chunk, so every chunk uses the same settings.
		 */
		private void applyParameters() {
			synthesizer.setParameter("params", null);
			if (engineType.equals("cloud")) {
				synthesizer.setParameter("engine_type", "cloud");
				// 设置讯飞发音人
				synthesizer.setParameter("voice_name", getVoiceName());
				// Speed, pitch and volume are the settings values times ten, so speechSpeed 5 is
				// sent as "50".
				synthesizer.setParameter("speed", String.valueOf(SettingFragment.speechSpeed * 10));
				synthesizer.setParameter("pitch", String.valueOf(SettingFragment.speechPitch * 10));
				synthesizer.setParameter("volume", String.valueOf(SettingFragment.speechVolume * 10));
			} else {
				synthesizer.setParameter("engine_type", "local");
				synthesizer.setParameter("voice_name", "");
			}
			// 设置播放器音频流类型
			synthesizer.setParameter("stream_type", "3");
			// 设置播放合成音频打断音乐播放
			synthesizer.setParameter("request_audio_focus", "true");
			// 设置音频保存格式：wav
			synthesizer.setParameter("audio_format", "wav");
			// 设置合成音频保存路径：Utils.ttsPcmPath
			synthesizer.setParameter("tts_audio_path", Utils.ttsPcmPath);
		}
		
		@Override
		protected Void doInBackground(String... paras) {
			// Without a synthesizer the run fails before the output file is touched.
			if (synthesizer == null) {
				failed = true;
				return null;
			}

			applyParameters();
			
			// True only for the first chunk; it is passed as the last argument of
			// WavMergeUtils.appendWavData.
			boolean isFirst = true;

			while (!isCancelled()) {
				if (textOffset >= textLength) {
					Log.d(Utils.logTag, "All text is processed");
					return null;
				}

				String chunk = nextTextChunk();
				// Before synthesizing, the bar jumps to the middle of the chunk, capped at
				// textLength: at offset 0 with chunkSize 1024 and 600 characters it shows min(600,
				// 512) = 512.
				int progressValue = textOffset + chunkSize / 2;
				publishProgress(Utils.min(textLength, progressValue));
				
				// A nonzero return fails the run at once, without waiting for the listener.
				if (synthesizer.synthesizeToUri(chunk,
						Utils.ttsPcmPath, synthListener) != 0) {
					failed = true;
					return null;
				}
				
				// wait until the synthesizer listener reports completion or cancellation
				try {
					synchronized (lock) {
						// Looping on notified covers a signal that came before wait and wakeups
						// without a signal; resetting it readies the handshake for the next chunk.
						while (!notified) {
							lock.wait();
						}
						notified = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					failed = true;
					return null;
				}
				
				// After a cancel wakeup the temp file is not appended.
				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
					return null;
				}
				
				Log.d(Utils.logTag, "Processed the returned audio");
				try {
					File pcm = new File(Utils.ttsPcmPath);
					// A missing or empty temp file ends the run as failed.
					if (!pcm.exists() || pcm.length() <= 0) {
						Log.d(Utils.logTag, "The returned audio is emptry!");
						failed = true;
						return null;
					}
					WavMergeUtils.appendWavData(Utils.ttsPcmPath, outputPath, isFirst);
					Log.d(Utils.logTag, "Processed the returned audio:return");
				} catch (Exception e) {
					failed = true;
					Log.d(Utils.logTag, "XunfeiTTS: create output file name exception");
					return null;
				}
				
				isFirst = false;
				// Advance by the chunk actually sent, which is shorter than chunkSize after a
				// punctuation cut.
				textOffset += chunk.length();
				
				publishProgress(textOffset);
			}
			
			Log.d(Utils.logTag, "TTS is canceled");
			return null;
		}

		@Override
		protected void onCancelled(Void result) {
			finishTTS(R.string.execCanceledStr, true);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread inside execute(), after startTTS has set textLength.
			progressBar.setProgress(1);
			progressBar.setMax(textLength);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (failed) {
				finishTTS(R.string.execFailStr, true);
			} else {
				finishTTS(R.string.execSuccessViewOutStr, false);
			}
		}
	}

	/**
	 * Youtu engine; like the Ali and Baidu tasks it appends each chunk's raw bytes to one open
	 * stream instead of merging WAV data.
	 */
	class RunYoutuAPI extends AsyncTask<String, Integer, Void> {
		private boolean failed = false;

		protected Void doInBackground(String... paras) {
			try {
				Log.d(Utils.logTag, "RunTTSAsyncTask: start doInBackground");
				failed = false;

				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
					return null;
				}

				// Opened in append mode and kept open for the whole loop; each chunk's temp file
				// is copied onto its end.
				FileOutputStream outs = new FileOutputStream(outputPath, true);

				String voiceName = getVoiceName();
				Log.d(Utils.logTag, "Everything okay, start TTS");

				while (!isCancelled()) {
					if (textOffset >= textLength) {
						Log.d(Utils.logTag, "All text is processed");
						break;
					}

					String chunk = nextTextChunk();

					Log.d(Utils.logTag, "Call the service");
					// The voice id is the number after the first five characters of the engine
					// name, so "youtu7" gives 7; a non-numeric rest throws and the catch fails the
					// run.
					int voiceId = Integer.valueOf(voiceName.substring(5));
					YoutuTTS.saveSpeechToFile(chunk, voiceId, Utils.ttsPcmPath);
					Log.d(Utils.logTag, "Call the service:return");

					Log.d(Utils.logTag, "Processed the returned audio");
					File pcm = new File(Utils.ttsPcmPath);
					// A chunk with no audio stops the loop and marks the run failed; finishTTS
					// then deletes the partial output.
					if (pcm.exists() && pcm.length() > 0) {
						copyFileInto(outs, Utils.ttsPcmPath);
						Log.d(Utils.logTag, "Processed the returned audio:return");
					} else {
						Log.d(Utils.logTag, "The returned audio is emptry!");
						failed = true;
						break;
					}

					textOffset += chunk.length();

					publishProgress(textOffset);
				}

				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
				}

				// Reached after all text is done, after a failed chunk and after a cancel, since
				// all three leave the loop by break or by its condition.
				outs.flush();
				outs.close();

				Log.d(Utils.logTag, "RunTTSAsyncTask: end doInBackground");
				return null;
			} catch (Exception e) {
				failed = true;
				Log.d(Utils.logTag, "RunTTSAsyncTask: exception");
				return null;
			}
		}

		protected void onPreExecute() {
			progressBar.setProgress(1);
			progressBar.setMax(textLength);
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Reads textOffset, not the published value. Once all text is done the bar is set two
		 * short of its maximum, so 300 characters show 298, and finishTTS then hides it.
		 */
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (textOffset >= textLength) {
				progressBar.setProgress(textOffset - 2);
			} else {
				progressBar.setProgress(textOffset);
			}
		}

		protected void onPostExecute(Void result) {
			if (failed) {
				finishTTS(R.string.execFailStr, true);
			} else {
				finishTTS(R.string.execSuccessViewOutStr, false);
			}
		}

		protected void onCancelled(Void result) {
			finishTTS(R.string.execCanceledStr, true);
		}
	}

	/**
	 * Ali engine; same loop as RunYoutuAPI, but the engine name itself is passed as the voice.
	 */
	class RunAliRestAPI extends AsyncTask<String, Integer, Void> {
		private boolean failed = false;

		protected Void doInBackground(String... paras) {
			try {
				Log.d(Utils.logTag, "RunTTSAsyncTask: start doInBackground");
				failed = false;

				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
					return null;
				}

				FileOutputStream outs = new FileOutputStream(outputPath, true);
				
				String voiceName = getVoiceName();
				
				Log.d(Utils.logTag, "Everything okay, start TTS");

				while (!isCancelled()) {
					if (textOffset >= textLength) {
						Log.d(Utils.logTag, "All text is processed");
						break;
					}

					String chunk = nextTextChunk();

					Log.d(Utils.logTag, "Call the service");
					// Writes the chunk's audio to the temp file that the check below reads.
					AliYunTTS.synthesize(Utils.ttsPcmPath, voiceName, chunk);
					Log.d(Utils.logTag, "Call the service:return");

					Log.d(Utils.logTag, "Processed the returned audio");
					File pcm = new File(Utils.ttsPcmPath);
					if (pcm.exists() && pcm.length() > 0) {
						copyFileInto(outs, Utils.ttsPcmPath);
						Log.d(Utils.logTag, "Processed the returned audio:return");
					} else {
						Log.d(Utils.logTag, "The returned audio is emptry!");
						failed = true;
						break;
					}
					
					textOffset += chunk.length();

					publishProgress(textOffset);
				}

				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
				}

				outs.flush();
				outs.close();

				Log.d(Utils.logTag, "RunTTSAsyncTask: end doInBackground");
				return null;
			} catch (Exception e) {
				failed = true;
				Log.d(Utils.logTag, "RunTTSAsyncTask: exception");
				return null;
			}
		}

		protected void onPreExecute() {
			progressBar.setProgress(1);
			progressBar.setMax(textLength);
			progressBar.setVisibility(View.VISIBLE);
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (textOffset >= textLength) {
				progressBar.setProgress(textOffset - 2);
			} else {
				progressBar.setProgress(textOffset);
			}
		}

		protected void onPostExecute(Void result) {
			if (failed) {
				finishTTS(R.string.execFailStr, true);
			} else {
				finishTTS(R.string.execSuccessViewOutStr, false);
			}
		}

		protected void onCancelled(Void result) {
			finishTTS(R.string.execCanceledStr, true);
		}
	}

	/**
	 * Baidu engine; same chunk loop as RunAliRestAPI, preceded by making sure VoiceSynthesis holds
	 * an access token.
	 */
	class RunBaiduRestAPI extends AsyncTask<String, Integer, Void> {
		private boolean failed = false;

		protected Void doInBackground(String... paras) {
			failed = false;

			// Up to three fetch attempts while the token is empty; exceptions are only logged so
			// the next attempt still runs, and a token already present skips fetching.
			int retryCount = 3;
			while (VoiceSynthesis.accessToken.isEmpty() && retryCount > 0) {
				Log.d(Utils.logTag, "Token is emptry: reget it");
				try {
					VoiceSynthesis.fetchAccessToken();
				} catch (Exception e) {
					Log.d(Utils.logTag, "getToken: exception, retry it");
				}
				retryCount--;
			}

			// Still no token after the attempts fails the run before the output file is opened.
			if (VoiceSynthesis.accessToken.isEmpty()) {
				failed = true;
				Log.d(Utils.logTag, "Token is still emptry: error");
				return null;
			}

			try {
				Log.d(Utils.logTag, "RunTTSAsyncTask: start doInBackground");

				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
					return null;
				}

				FileOutputStream outs = new FileOutputStream(outputPath, true);

				Log.d(Utils.logTag, "Everything okay, start TTS");

				while (!isCancelled()) {
					if (textOffset >= textLength) {
						Log.d(Utils.logTag, "All text is processed");
						break;
					}

					String chunk = nextTextChunk();

					Log.d(Utils.logTag, "Call the service");
					// Writes the chunk's audio to the temp file that the check below reads.
					VoiceSynthesis.synthesizeToFile(chunk, Utils.ttsPcmPath);
					Log.d(Utils.logTag, "Call the service:return");

					Log.d(Utils.logTag, "Processed the returned audio");
					File pcm = new File(Utils.ttsPcmPath);
					if (pcm.exists() && pcm.length() > 0) {
						copyFileInto(outs, Utils.ttsPcmPath);
						Log.d(Utils.logTag, "Processed the returned audio:return");
					} else {
						Log.d(Utils.logTag, "The returned audio is emptry!");
						failed = true;
						break;
					}
					
					textOffset += chunk.length();

					publishProgress(textOffset);
				}

				if (isCancelled()) {
					Log.d(Utils.logTag, "TTS is canceled");
				}

				outs.flush();
				outs.close();

				Log.d(Utils.logTag, "RunTTSAsyncTask: end doInBackground");
				return null;
			} catch (Exception e) {
				failed = true;
				Log.d(Utils.logTag, "RunTTSAsyncTask: exception");
				return null;
			}
		}

		protected void onPreExecute() {
			progressBar.setProgress(1);
			progressBar.setMax(textLength);
			progressBar.setVisibility(View.VISIBLE);
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Same display rule as RunYoutuAPI.onProgressUpdate.
			if (textOffset >= textLength) {
				progressBar.setProgress(textOffset - 2);
			} else {
				progressBar.setProgress(textOffset);
			}
		}

		protected void onPostExecute(Void result) {
			if (failed) {
				finishTTS(R.string.execFailStr, true);
			} else {
				finishTTS(R.string.execSuccessViewOutStr, false);
			}
		}

		protected void onCancelled(Void result) {
			finishTTS(R.string.execCanceledStr, true);
		}
	}
}
