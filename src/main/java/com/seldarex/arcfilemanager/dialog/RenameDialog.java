/*
 * Renames one file or folder within its parent folder. The text box starts with the current name,
 * with the part before the extension preselected. OK then closes if the name is unchanged, warns
 * and stays open on a name clash, or attempts the rename and closes with a toast saying how it
 * went.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.arcfilemanager.R;

import java.io.File;

public class RenameDialog extends Dialog implements View.OnClickListener {

    private File f;
    private EditText renameText;

    public RenameDialog(Context context, File file) {
        super(context);
        f = file;
        setTitle(R.string.rename_menu);
        setContentView(R.layout.dialog_layout_rename);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        renameText = findViewById(R.id.rename_text);
        renameText.setText(f.getName());
        // Selecting up to the last dot lets typing replace the name while keeping the extension:
        // "photo.jpg" selects "photo". For ".bashrc" the dot is at 0, so nothing is selected and
        // the cursor sits at the start.
        int n = f.getName().lastIndexOf('.');
        if (n != -1)
            renameText.setSelection(0, n);
        else
            renameText.setSelection(0, renameText.length());

        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_button) {
            String txt = renameText.getText().toString();
            // An empty name does nothing and leaves the dialog open.
            if (txt != null && txt.length() > 0) {
                if (txt.equals(f.getName())) {
                    // Nothing to do
                    dismiss();
                    return;
                }
                File dest = new File(f.getParent() + File.separator + txt);
                // An existing target is never overwritten; the error alert leaves this dialog open
                // so the name can be changed.
                if (dest.exists()) {
                    new AlertDialog.Builder(getContext()).setTitle(R.string.error_txt)
                            .setMessage(getContext().getString(R.string.already_exists, dest.getName()))
                            .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                    return;
                }
                // The dialog closes whether the rename succeeded or not.
                if (f.renameTo(dest)) {
                    Toast.makeText(getContext(), "Rename successful", Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.error_txt, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }

        } else if (v.getId() == R.id.cancel_button) {
            dismiss();
        }
    }

}
