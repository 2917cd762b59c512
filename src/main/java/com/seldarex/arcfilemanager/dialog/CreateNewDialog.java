/*
 * Prompts for a name and creates an empty folder or file with it inside the given directory. The
 * which argument picks the wording of the title and hint and, in onClick, whether mkdir or
 * createNewFile is used. An existing name shows an error alert and keeps the prompt open so the
 * name can be edited.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.arcfilemanager.R;

import java.io.File;
import java.io.IOException;

public class CreateNewDialog extends Dialog implements View.OnClickListener {

    /**
     * Values for which; any other value than CREATE_CHOICE_FOLDER is handled as a file.
     */
    public static final int CREATE_CHOICE_FOLDER = 0;
    public static final int CREATE_CHOICE_FILE = 1;

    private Context context;

    private Button dialogButton, cancelButton;
    private EditText newName;

    private File mDirectory;
    private int which;

    public CreateNewDialog(Context ctx, File directory, int which){
        super(ctx);

        context = ctx;
        mDirectory = directory;
        this.which = which;

        setTitle("Enter " + ((which == CREATE_CHOICE_FOLDER) ? "folder" : "file") + " name");

        setContentView(R.layout.dialog_create_new);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Cancelable, so the back button also closes it without creating anything.
        setCancelable(true);

        newName = findViewById(R.id.new_name_text);
        newName.setHint("Enter " + ((which == CREATE_CHOICE_FOLDER) ? "folder" : "file") + " name");

        findViewById(R.id.dialogButtonOK).setOnClickListener(this);

        findViewById(R.id.dialogButtonCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dialogButtonOK:
                String txt = newName.getText().toString();

                // The typed name is appended as-is; an empty name resolves to the directory
                // itself, which exists, so the alert appears.
                File newFile = new File(mDirectory.getAbsolutePath() + File.separator + txt);
                // On an existing name the prompt is not dismissed; the alert's button only closes
                // the alert.
                if(newFile.exists()){
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error_txt)
                            .setMessage(getContext().getString(R.string.already_exists, txt))
                            .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();
                }else{
                    if(which == CREATE_CHOICE_FOLDER) {
                        // A folder that could not be made, e.g. under a missing parent, shows the
                        // error toast instead.
                        if (newFile.mkdir())
                            Toast.makeText(getContext(), "Folder created successfully", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, R.string.error_txt, Toast.LENGTH_SHORT).show();
                    }else{
                        // An IOException, such as one from a missing parent folder, shows the
                        // error toast in place of the success message.
                        try {
                            newFile.createNewFile();
                            Toast.makeText(getContext(), "File created successfully", Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            Toast.makeText(context, R.string.error_txt, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    // Reached only for a new name, and dismisses after both success and failure.
                    dismiss();
                }
                break;

            case R.id.dialogButtonCancel:
                dismiss();
                break;
        }
    }
}
