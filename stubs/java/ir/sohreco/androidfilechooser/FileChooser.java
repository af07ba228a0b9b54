// Stand-in for ir.sohreco.androidfilechooser.FileChooser (the library is not served here): a
// support Fragment that browses external storage. Tapping a folder opens it ("..": up), tapping a
// file hands its path to the listener; in multiple-selection mode files are ticked and the OK
// button hands over their paths joined by "#".
package ir.sohreco.androidfilechooser;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileChooser extends Fragment {

    public enum ChooserType {
        FILE_CHOOSER
    }

    public interface ChooserListener {
        void onSelect(String path);
    }

    public static class Builder {
        private ChooserListener chooserListener;
        private boolean multipleFileSelection = false;

        /**
         * FILE_CHOOSER is the only type, so chooserType does not change anything.
         */
        public Builder(ChooserType chooserType, ChooserListener chooserListener) {
            this.chooserListener = chooserListener;
        }

        public Builder setMultipleFileSelectionEnabled(boolean enabled) {
            multipleFileSelection = enabled;
            return this;
        }

        public FileChooser build() throws ExternalStorageNotAvailableException {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new ExternalStorageNotAvailableException();
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.chooserListener = chooserListener;
            fileChooser.multipleFileSelection = multipleFileSelection;
            return fileChooser;
        }
    }

    private ChooserListener chooserListener;
    private boolean multipleFileSelection = false;
    private File rootDir;
    private File currentDir;
    private TextView pathView;
    private ListView listView;
    private final ArrayList<File> entries = new ArrayList<File>();
    private final ArrayList<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(getActivity());
        pathView.setPadding(16, 16, 16, 16);
        layout.addView(pathView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(getActivity());
        int rowLayout;
        if (multipleFileSelection) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            rowLayout = android.R.layout.simple_list_item_multiple_choice;
        } else {
            rowLayout = android.R.layout.simple_list_item_1;
        }
        adapter = new ArrayAdapter<String>(getActivity(), rowLayout, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    openDir(file);
                } else if (!multipleFileSelection) {
                    chooserListener.onSelect(file.getAbsolutePath());
                }
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (multipleFileSelection) {
            Button okButton = new Button(getActivity());
            okButton.setText("确定");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCheckedFiles();
                }
            });
            layout.addView(okButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        rootDir = Environment.getExternalStorageDirectory();
        openDir(currentDir != null ? currentDir : rootDir);
        return layout;
    }

    /**
     * Lists dir: ".." first unless dir is the storage root, then folders, then files, each by name.
     */
    private void openDir(File dir) {
        currentDir = dir;
        entries.clear();
        names.clear();
        if (!dir.equals(rootDir) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() != f2.isDirectory()) {
                        return f1.isDirectory() ? -1 : 1;
                    }
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        pathView.setText(dir.getAbsolutePath());
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    private void selectCheckedFiles() {
        StringBuilder paths = new StringBuilder();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < entries.size(); i++) {
            File file = entries.get(i);
            if (checked.get(i) && file.isFile()) {
                if (paths.length() > 0) {
                    paths.append('#');
                }
                paths.append(file.getAbsolutePath());
            }
        }
        if (paths.length() == 0) {
            Toast.makeText(getActivity(), "请选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        chooserListener.onSelect(paths.toString());
    }
}
