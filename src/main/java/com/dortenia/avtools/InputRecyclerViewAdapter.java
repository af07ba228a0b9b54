/*
 * Shows the input audio items as list rows. Advanced mode inflates a fuller layout with fade,
 * volume and rate/tempo fields, and simple mode inflates a single-line layout. Each row's holder
 * routes taps on its icons. Add opens a popup that launches either the system audio picker
 * (request code 1) or FileChooserActivity (request code 2), and those results reach the host
 * activity, not this adapter. Remove either hands off to the callback or edits the list in place.
 * The menu icon opens per-item actions and edit dialogs, which receive the row's InputItem object
 * itself, and confirming a dialog rebinds only that row. While Utils.isBusy() reports a
 * conversion, the add and remove icons and the menu's editing entries are refused with a toast.
 */
package com.dortenia.avtools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortenia.avtools_pro.R;

import java.io.File;
import java.util.ArrayList;

public class InputRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Shared with the caller, not copied, so removals done here change the caller's list; null is
	 * allowed and counts as zero rows.
	 */
	private ArrayList<InputItem> items = null;
	/**
	 * Same object as this, kept for the anonymous listeners below, where this would name the
	 * listener instead.
	 */
	private InputRecyclerViewAdapter self;
	private Activity activity;
	/**
	 * Fixed for the adapter's life. It picks the row layout, which views the holder looks up,
	 * which row menu is inflated and whether add-from-directory is offered.
	 */
	private boolean advancedMode;
	/**
	 * Set by this adapter only when an add icon is tapped, before the add menu opens; -1 means no
	 * row has been chosen yet.
	 */
	public int selectedPosition = -1;
	/**
	 * When null, removal happens in place on items; when set, the host does the whole removal,
	 * including the list change and notification.
	 */
	private SaveAllCopyAllCallback callback = null;
	/**
	 * Made visible when an in-place removal empties the list; nothing in this adapter hides it
	 * again, including setItems.
	 */
	private Button emptyView;


    /**
     * Hooks for the host screen. withTimestamp is true only from the saveLrc menu entry.
     */
    public interface SaveAllCopyAllCallback {
        public abstract void onSaveAll(boolean withTimestamp);
        public abstract void onCopyAll(boolean withTimestamp);
        public abstract void onRemoveItem(int index);
    }


	/**
	 * Looks up its views once when created and registers itself on the three icons and on the
	 * whole row view, so one onClick serves them all.
	 */
	public class InputViewHolder extends RecyclerView.ViewHolder
	implements View.OnClickListener {
    	public TextView fileNameView;
    	public TextView durationView;
    	public TextView fadeView;
		public TextView volumeView;
    	public TextView rateTempoView;
    	public ImageView addIcon;
		public ImageView subIcon;
    	public ImageView menuIcon;
		
		
		public InputViewHolder(View view) {
			super(view);
			fileNameView = (TextView) view.findViewById(R.id.filename);
			durationView = (TextView) view.findViewById(R.id.duration);
			// These views exist only in the advanced layout, so in simple mode these fields stay
			// null and onBindViewHolder must skip them.
			if (advancedMode) {
				fadeView = (TextView) view.findViewById(R.id.fade);
				volumeView = (TextView) view.findViewById(R.id.vol);
				rateTempoView = (TextView) view.findViewById(R.id.ratetempo);
			}
			addIcon = (ImageView) view.findViewById(R.id.add_icon);
			subIcon = (ImageView) view.findViewById(R.id.sub_icon);
			menuIcon = (ImageView) view.findViewById(R.id.menu_icon);
			addIcon.setOnClickListener(this);
			subIcon.setOnClickListener(this);
			menuIcon.setOnClickListener(this);
			view.setOnClickListener(this);
		}

        @Override
        public void onClick(View v) {
            // Read at click time, so the index reflects rows removed since this holder was bound.
            // A row already being removed has no position, and its clicks are dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // The menu icon stays usable during a conversion because showItemMenu still allows its
            // non-editing entries and blocks the editing ones itself.
            if (v.getId() != R.id.menu_icon && Utils.isBusy()) {
                Utils.showToastById(activity, R.string.noActionInConvertionStr);
            } else {
                switch (v.getId()) {
                    case R.id.add_icon:
                        // Recorded before the popup appears; the chosen files arrive later through
                        // the host's onActivityResult, where this index can be read.
                        selectedPosition = position;
                        showAddMenu(v);
                        break;
                    case R.id.sub_icon:
                        if (callback != null) {
                            callback.onRemoveItem(position);
                        } else {
                            // The list must shrink before the notify call, because RecyclerView
                            // checks the new item count when it applies the removal.
                            items.remove(position);
                            self.notifyItemRangeRemoved(position, 1);
                            if (items.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case R.id.menu_icon:
                        showItemMenu(v, position);
                        break;
                }
            }
        }

    }

	/**
	 * cb may be null, and removal then happens in place; emptyView is used only on that in-place
	 * path.
	 */
	public InputRecyclerViewAdapter(Activity activity, ArrayList<InputItem> items, boolean advancedMode, 
            SaveAllCopyAllCallback cb, Button emptyView) {
		this.activity = activity;
		this.items = items;
		this.advancedMode = advancedMode;
        callback = cb;
        this.emptyView = emptyView;
		self = this;
	}

    /**
     * Builds the add popup from menu_addinput; in simple mode the add-from-directory entry is
     * hidden, leaving the library picker and the single-file chooser.
     */
    private void showAddMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        Menu menu = popupMenu.getMenu();
        MenuInflater menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.menu_addinput, menu);
        if (!advancedMode) {
            MenuItem menuItem = menu.findItem(R.id.addFromDir);
            menuItem.setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addFromLib:

                        // Asks for openable audio content with multiple selection allowed; request
                        // code 1 lets listeners tell this result from the file chooser's code 2.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("audio/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        activity.startActivityForResult(intent, 1);
                        return true;
                    case R.id.addFromDir:
                        addFromFileManager(true);
                        return true;
                    case R.id.addFromFm:
                        addFromFileManager(false);
                        return true;
                }
                // Ids not handled above are reported as unconsumed.
                return false;
            }
        });
        popupMenu.show();
    }

	/**
	 * Inflates menu_input in advanced mode and menu_input_asr otherwise. The path is read once
	 * here, so every action works on the file that was in this row when the menu opened, even if
	 * rows move before the tap.
	 */
	private void showItemMenu(View v, final int position) {
		PopupMenu popupMenu = new PopupMenu(activity, v);
		Menu menu = popupMenu.getMenu();
		MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(advancedMode ? R.menu.menu_input : R.menu.menu_input_asr, menu);
		final String filePath = items.get(position).filePath;
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				File file = new File(filePath);
				// A missing or zero-length file cancels every entry, share and play included, with
				// the zero-duration toast.
				if (!file.exists() || file.length() == 0) {
					Utils.showToastById(MainActivity.instance, R.string.zeroDurationStr);
					return false;
				}
				// Editing actions are blocked while a conversion is running
				if (Utils.isBusy()) {
					int id = item.getItemId();
					switch (id) {
						case R.id.duration:
						case R.id.fade:
						case R.id.ratetempo:
						case R.id.vol:
							Utils.showToastById(activity, R.string.noActionInConvertionStr);
							return false;
					}
				}
				// Each edit dialog gets the row's InputItem and the position captured when the
				// menu opened, and refreshes that position on confirm.
				switch (item.getItemId()) {
					case R.id.duration:
						showRangeDialog(items.get(position), position);
						break;
					case R.id.fade:
						showFadeDialog(items.get(position), position);
						break;
					case R.id.ratetempo:
						showRateTempoDialog(items.get(position), position);
						break;
					case R.id.vol:
						showVolumeDialog(items.get(position), position, SeekPickDialog.MODE_VOLUME);
						break;
					case R.id.share:
						Utils.shareFile(activity, filePath, false);
						break;
					// During a conversion only basic file info is shown, without calling into
					// MainActivity.ffmpeg.
					case R.id.info:
						if (Utils.isBusy())
							Utils.showFileInfo(activity, filePath, "");
						else
							Utils.showMediaInfo(MainActivity.ffmpeg, activity, filePath);
						break;
					case R.id.play:
						Utils.openFile(activity, filePath);
						break;
					case R.id.copy:
						callback.onCopyAll(false);
						break;
                    case R.id.save:
						callback.onSaveAll(false);
						break;
                    // saveLrc is the only entry that asks the host for timestamped output; copy
                    // and save both pass false.
                    case R.id.saveLrc:
                        callback.onSaveAll(true);
                        break;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	@Override
	public int getItemCount() {
		// A null list reports zero rows rather than failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view;
		if (advancedMode) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.input_item, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.input_item_single, parent, false);
			
		}
		return new InputViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder creates nothing but InputViewHolder.
		InputViewHolder inputViewHolder = (InputViewHolder) holder;
		InputItem inputItem = items.get(position);
		String filePath = inputItem.filePath;
		File file = new File(filePath);
		String fileName = file.getName();

		// Only the file's name is shown, passed through Utils.ellipsize with a limit of 24.
		inputViewHolder.fileNameView.setText(Utils.ellipsize(fileName, 24));
		inputViewHolder.durationView.setText(activity.getString(R.string.rangeStr) + ": "
												+ inputItem.getStartText() + "-" + inputItem.getEndText());
		// Volume, pitch and speed are shown as percentages; for example, a pitch of 100 and a
		// speed of 120 read "100%/120%".
		if (advancedMode) {
			inputViewHolder.fadeView.setText(activity.getString(R.string.fadeStr) + ": "
					+ inputItem.getStartLabelText() + "/" + inputItem.getEndLabelText());
			inputViewHolder.volumeView.setText(activity.getString(R.string.volumnStr) + ": " + inputItem.volume + "%");
			inputViewHolder.rateTempoView.setText(activity.getString(R.string.ratetempoStr) + " " + inputItem.pitch + "%/" + inputItem.speed + "%");
		}
	}
    /**
     * Range and fade share RangePickDialog: MODE_FIRST edits the range here and showFadeDialog
     * uses MODE_SECOND. Confirming rebinds the row at the given position, so the range text built
     * in onBindViewHolder shows the item's current values.
     */
    public void showRangeDialog(InputItem item, int position) {
        RangePickDialog.Builder builder = new RangePickDialog.Builder(activity);
        builder.setMode(RangePickDialog.MODE_FIRST);
        builder.setItem(item);
        builder.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                self.notifyItemChanged(position);
            }
        });
        builder.setTitle(activity.getString(R.string.rangeStr));
        builder.create().show();
    }

    /**
     * mode selects the SeekPickDialog mode. The row menu always passes MODE_VOLUME.
     */
    public void showVolumeDialog(InputItem item, int position, int mode) {
        final SeekPickDialog.Builder builder = new SeekPickDialog.Builder(activity);
        builder.setItem(item);
        builder.setMode(mode);
        builder.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                self.notifyItemChanged(position);
            }
        });
        builder.create().show();
    }

    /**
     * Swaps in a new list reference and rebinds every row; emptyView's visibility is left as it
     * was.
     */
    public void setItems(ArrayList<InputItem> items) {
		this.items = items;
		self.notifyDataSetChanged();
	}

    /**
     * Opens FileChooserActivity with the multifile extra set as given (true from the directory
     * entry, false from the single-file entry) under request code 2; always returns true.
     */
    public boolean addFromFileManager(boolean isMultiFile) {
        Log.d(Utils.logTag, "addFromFm");
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("multifile", isMultiFile);
        activity.startActivityForResult(intent, 2);
        return true;
    }


    public void showFadeDialog(InputItem item, int position) {
        RangePickDialog.Builder builder = new RangePickDialog.Builder(activity);
        builder.setMode(RangePickDialog.MODE_SECOND);
        builder.setItem(item);
        builder.setTitle(activity.getString(R.string.fadeStr));
        builder.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                self.notifyItemChanged(position);
            }
        });
        builder.create().show();
    }

    /**
     * Rate/tempo uses its own dialog type, and confirming rebinds the same row so its pitch and
     * speed text is refreshed.
     */
    public void showRateTempoDialog(InputItem item, int position) {
        RateTempoDialog.Builder builder = new RateTempoDialog.Builder(activity);
        builder.setItem(item);
        builder.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                self.notifyItemChanged(position);
            }
        });
        builder.create().show();
    }
}
