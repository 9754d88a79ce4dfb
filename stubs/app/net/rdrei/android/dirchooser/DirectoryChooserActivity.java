/*
 * Stand-in for the directory chooser library's DirectoryChooserActivity (the library's own
 * dependencies are not served). It lists the folders from external storage down; a tap opens a
 * folder, "Choose" finishes with result code 1 and the folder's absolute path in "selected_dir",
 * "Cancel" finishes with RESULT_CANCELED.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserActivity extends Activity {
    public static final int RESULT_CODE_DIR_SELECTED = 1;
    public static final String RESULT_SELECTED_DIR = "selected_dir";

    private File current;
    private final List<String> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathTextView;

    /**
     * This stub never reads the config extra, so its folder name and flags change nothing, and it
     * offers no way to create a folder. The library's chooser reads that config and can create a
     * folder under the given name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathTextView = new TextView(this);
        layout.addView(pathTextView);

        Button chooseButton = new Button(this);
        chooseButton.setText("Choose");
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, current.getAbsolutePath()));
                finish();
            }
        });
        layout.addView(chooseButton);

        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancelButton);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(new File(current, folders.get(position)));
            }
        });
        layout.addView(listView);
        setContentView(layout);

        open(Environment.getExternalStorageDirectory());
    }

    private void open(File dir) {
        current = dir;
        pathTextView.setText(dir.getAbsolutePath());
        folders.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child.getName());
                }
            }
        }
        Collections.sort(folders);
        adapter.notifyDataSetChanged();
    }
}
