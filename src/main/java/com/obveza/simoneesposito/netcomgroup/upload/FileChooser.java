/*
 * Shows a full-screen dialog that lists one directory at a time, starting at external storage.
 * refresh records currentPath and replaces the list adapter, and the item click handler resolves
 * the tapped name against currentPath. Tapping a directory or ".." calls refresh again. Tapping a
 * file passes it to the listener, when one is set, and dismisses the dialog. Callers construct it,
 * set the listener through the chaining setter and call showDialog.
 */
package com.obveza.simoneesposito.netcomgroup.upload;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog che mostra cartelle e file della memoria esterna: un tocco su una cartella la apre, ".."
 * torna su, un tocco su un file lo passa al listener e chiude il dialog.
 */
public class FileChooser {

    private static final String PARENT_DIR = "..";

    private final Dialog dialog;
    private final ListView list;
    private File currentPath;
    private FileSelectedListener fileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    public FileChooser(Activity activity) {
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) list.getItemAtPosition(which);
                // ".." maps to the parent; refresh lists ".." only when a parent exists, so the
                // parent is present whenever this branch is taken.
                File chosenFile = fileChosen.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, fileChosen);
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    // Without a listener the chosen file is dropped and the dialog still closes.
                    if (fileListener != null) {
                        fileListener.fileSelected(chosenFile);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(list);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        refresh(Environment.getExternalStorageDirectory());
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Mostra il contenuto di path: prima le cartelle, poi i file, ciascuno in ordine alfabetico.
     */
    private void refresh(File path) {
        currentPath = path;
        List<String> dirs = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        File[] content = path.listFiles();
        // listFiles returns null for a directory that cannot be read, which leaves a list holding
        // only ".." when there is a parent.
        if (content != null) {
            for (File file : content) {
                if (file.isDirectory()) {
                    dirs.add(file.getName());
                } else {
                    files.add(file.getName());
                }
            }
        }
        String[] dirNames = dirs.toArray(new String[0]);
        String[] fileNames = files.toArray(new String[0]);
        // Arrays.sort uses String.compareTo, so case matters: "Zeta" sorts before "alpha".
        Arrays.sort(dirNames);
        Arrays.sort(fileNames);

        List<String> names = new ArrayList<String>();
        // At the file system root there is no parent, so ".." is not offered and the user cannot
        // go higher.
        if (path.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        names.addAll(Arrays.asList(dirNames));
        names.addAll(Arrays.asList(fileNames));

        dialog.setTitle(currentPath.getPath());
        list.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, names));
    }
}
