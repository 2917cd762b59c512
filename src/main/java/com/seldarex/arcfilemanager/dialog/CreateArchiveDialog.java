/*
 * Collects archive-creation options from the user and turns them into P7Zip command-line switches.
 * The constructor fills the spinners, picks the allowed archive types from the selection and
 * applies 7z defaults through changeByArchiveType. Later type changes go through the same method,
 * which also swaps the name's extension and enables or disables the dependent controls. A nested
 * dialog lets the user add a custom volume size to the split spinner. On OK, getArcCreateOptions
 * reads the current widget states, so every array it indexes has to stay in the same order as the
 * labels loaded into the matching spinner.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.adapter.SimpleArcAdapter;
import com.seldarex.arcfilemanager.entity.FileInfoEx;
import com.seldarex.unarchiver.P7Zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateArchiveDialog extends Dialog implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Context context;
    /**
     * Folder the archive is written to; also passed as the output and working directory switches
     * and, for several inputs, used as the default base name.
     */
    private File dest;
    /**
     * Custom volume-size dialog; null until split position 5 is first chosen.
     */
    Dialog volumeDialog;
    /**
     * Working archive name; setArcName replaces it with the text field's content once that is
     * non-empty, then strips its extension before appending a new one.
     */
    private String arcName;
    /**
     * Absolute paths of the items to pack, handed to compressArchive unchanged.
     */
    private String[] fList;

    private Button okButton, cancelButton;

    private Spinner archiveType;
    private SimpleArcAdapter arcTypeAdapter;

    private CheckBox createSolid, enablePassword, showPassword;

    private EditText archiveName;
    private EditText archivePassword;

    private Spinner archiveCompressLevel;
    private SimpleArcAdapter arcCompressLevelAdapter;

    private Spinner archiveEncryptMethod;
    private SimpleArcAdapter arcEncryptMethodAdapter;

    private Spinner archiveSplitSize;
    private SimpleArcAdapter arcSplitSizeAdapter;

    public CreateArchiveDialog(Context ctx, File dest, List<FileInfoEx> fList){
        super(ctx);
        context = ctx;
        this.dest = dest;
        // Several selected items take the destination folder's name, e.g. a folder named Backup
        // gives "Backup.7z".
        if(fList.size() == 1)
            arcName = fList.get(0).getNameWithoutExt() + ".7z";
        else
            arcName = this.dest.getName() + ".7z";
        this.fList = new String[fList.size()];
        for(int i = 0; i < fList.size(); i++){
            this.fList[i] = fList.get(i).file.getAbsolutePath();
        }
        setTitle("Select archive options");

        setContentView(R.layout.dialog_create_archive);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so the dialog closes only through the OK or Cancel handlers in onClick.
        setCancelable(false);

        okButton = findViewById(R.id.dialogButtonOK);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(this);

        archiveName = findViewById(R.id.archive_name);
        archivePassword = findViewById(R.id.arc_password);
        // The password field and the encryption spinner start disabled and are switched on or off
        // by the enable-password checkbox in onCheckedChanged.
        archivePassword.setEnabled(false);

        archiveType = findViewById(R.id.archive_type);
        arcTypeAdapter = new SimpleArcAdapter(context);
        archiveType.setAdapter(arcTypeAdapter);
        archiveType.setOnItemSelectedListener(this);

        createSolid = findViewById(R.id.create_solid);

        enablePassword = findViewById(R.id.enable_password);
        enablePassword.setOnCheckedChangeListener(this);

        showPassword = findViewById(R.id.show_arc_password);
        showPassword.setOnCheckedChangeListener(this);

        archiveCompressLevel = findViewById(R.id.compress_level);
        arcCompressLevelAdapter = new SimpleArcAdapter(context);
        archiveCompressLevel.setAdapter(arcCompressLevelAdapter);
        archiveCompressLevel.setOnItemSelectedListener(this);

        archiveEncryptMethod = findViewById(R.id.encrypt_method);
        arcEncryptMethodAdapter = new SimpleArcAdapter(context);
        archiveEncryptMethod.setAdapter(arcEncryptMethodAdapter);
        archiveEncryptMethod.setOnItemSelectedListener(this);
        archiveEncryptMethod.setEnabled(false);

        archiveSplitSize = findViewById(R.id.split_size);
        arcSplitSizeAdapter = new SimpleArcAdapter(context);
        archiveSplitSize.setAdapter(arcSplitSizeAdapter);
        // Only the split-size list is loaded here; the type list is filled below and the
        // compression and encryption lists by changeByArchiveType.
        arcSplitSizeAdapter.addAll(R.array.create_archive_split_size);
        archiveSplitSize.setOnItemSelectedListener(this);

        // GZip, BZip2 and XZ are offered only for a single regular file; folders or several items
        // get 7z, Zip and Tar. Both lists share one order, so a position means the same type in
        // setArcName and getArcCreateOptions.
        if(fList.size() == 1 && fList.get(0).file.isFile()){
            arcTypeAdapter.clear();
            arcTypeAdapter.addAll(new String[]{"7z", "Zip", "Tar", "GZip", "BZip2", "XZ"});
        }else{
            arcTypeAdapter.clear();
            arcTypeAdapter.addAll(new String[]{"7z", "Zip", "Tar"});
        }
        // Applies the 7z defaults, including the name's extension, before the dialog is shown.
        changeByArchiveType(0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The compression-level and encryption spinners also use this listener but need no
        // reaction here; only type and split size lead to actions.
        switch(parent.getId()) {
            case R.id.archive_type:
                changeByArchiveType(pos);
                break;

            case R.id.split_size:
                // Position 5 of the split list opens the custom size dialog; getArcCreateOptions
                // skips that position, so a split size applies only after the custom dialog
                // selects a real entry.
                if(pos == 5) {
                    showOtherSplitSizeDialog();
                }
        }
    }

    /**
     * Fields of the custom size dialog, rebuilt each time it opens and read by the ok_button case
     * in onClick.
     */
    private Spinner volMet;
    private EditText volSize;
    private void showOtherSplitSizeDialog(){
        volumeDialog = new Dialog(context);
        volumeDialog.setTitle("Select volume size");
        volumeDialog.setContentView(R.layout.dialog_volume_select);
        volumeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        volumeDialog.setCancelable(false);

        volSize = volumeDialog.findViewById(R.id.volume_size);
        volMet = volumeDialog.findViewById(R.id.volume_met);
        // Defaults the unit to index 2, which onClick maps to the "MB" suffix.
        volMet.setSelection(2);

        Button ok = volumeDialog.findViewById(R.id.ok_button);
        // Both buttons share this class's onClick and are told apart from the main dialog's
        // buttons by id.
        ok.setOnClickListener(this);
        Button cancel = volumeDialog.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(this);

        volumeDialog.show();
    }

    /**
     * setArcName runs first so the name takes the new extension for every type. The enabled states
     * left here decide which switches getArcCreateOptions emits, since it tests isEnabled on each
     * control.
     */
    private void changeByArchiveType(int pos){
        setArcName(pos);
        switch (pos) {
            case 0: // 7z
                createSolid.setEnabled(true);
                enablePassword.setEnabled(true);
                archiveCompressLevel.setEnabled(true);
                arcCompressLevelAdapter.clear();
                arcCompressLevelAdapter.addAll(new String[]{"Store (No Compression)",
                        "Fastest", "Fast", "Normal", "Maximum", "Ultra"});
                // Default index 2 is "Fast", which getArcCreateOptions maps to -mx3.
                archiveCompressLevel.setSelection(2);
                arcEncryptMethodAdapter.clear();
                arcEncryptMethodAdapter.addAll(new String[]{"Data (AES-256)",
                        "Data & Filenames (AES-256)"});
                archiveSplitSize.setEnabled(true);
                break;

            case 1: // zip
                // Zip keeps the 7z level labels, so its default index 3 ("Normal") gives -mx5;
                // solid mode stays 7z-only.
                createSolid.setEnabled(false);
                enablePassword.setEnabled(true);
                archiveCompressLevel.setEnabled(true);
                arcCompressLevelAdapter.clear();
                arcCompressLevelAdapter.addAll(new String[]{"Store (No Compression)",
                        "Fastest", "Fast", "Normal", "Maximum", "Ultra"});
                archiveCompressLevel.setSelection(3);
                arcEncryptMethodAdapter.clear();
                arcEncryptMethodAdapter.addAll(new String[]{"Data (ZipCrypto)",
                        "Data (AES-256)"});
                archiveSplitSize.setEnabled(true);
                break;

            case 2: // tar
                createSolid.setEnabled(false);
                // Tar gets no password or compression level, so neither -p nor -mx is produced;
                // unchecking the box also runs onCheckedChanged when it was checked.
                enablePassword.setChecked(false);
                enablePassword.setEnabled(false);
                archiveCompressLevel.setEnabled(false);
                archiveEncryptMethod.setEnabled(false);
                archivePassword.setEnabled(false);
                archiveSplitSize.setEnabled(true);
                break;

            case 3: // gzip
                enablePassword.setChecked(false);
                enablePassword.setEnabled(false);
                createSolid.setEnabled(false);
                archiveCompressLevel.setEnabled(true);
                arcCompressLevelAdapter.clear();
                arcCompressLevelAdapter.addAll(new String[]{"Fastest", "Normal", "Maximum", "Ultra"});
                // Gzip has four labels, matching the four-entry gzip array; default index 1
                // ("Normal") gives -mx5.
                archiveCompressLevel.setSelection(1);
                archiveEncryptMethod.setEnabled(false);
                archivePassword.setEnabled(false);
                archiveSplitSize.setEnabled(true);
                break;

            case 4: // bzip2
                enablePassword.setChecked(false);
                enablePassword.setEnabled(false);
                createSolid.setEnabled(false);
                archiveCompressLevel.setEnabled(true);
                arcCompressLevelAdapter.clear();
                arcCompressLevelAdapter.addAll(new String[]{"Fastest", "Fast", "Normal", "Maximum", "Ultra"});
                // Default index 2 ("Normal") gives -mx5 from the five-entry array.
                archiveCompressLevel.setSelection(2);
                archiveEncryptMethod.setEnabled(false);
                archivePassword.setEnabled(false);
                archiveSplitSize.setEnabled(true);
                break;

            case 5: // xz
                enablePassword.setChecked(false);
                enablePassword.setEnabled(false);
                createSolid.setEnabled(false);
                archiveCompressLevel.setEnabled(true);
                arcCompressLevelAdapter.clear();
                arcCompressLevelAdapter.addAll(new String[]{"Fastest", "Fast", "Normal", "Maximum", "Ultra"});
                // Unlike BZip2, the default index 1 here is "Fast", giving -mx3.
                archiveCompressLevel.setSelection(1);
                archiveEncryptMethod.setEnabled(false);
                archivePassword.setEnabled(false);
                archiveSplitSize.setEnabled(true);
                break;
        }
    }

    /**
     * Starts from the user's current text, or from arcName when the field is empty. Everything
     * from the last '.' is dropped and the extension for pos appended: "photos.zip" with pos 0
     * becomes "photos.7z", "logs.tar.gz" with pos 5 becomes "logs.tar.xz", and a name without a
     * dot keeps its whole text.
     */
    private void setArcName(int pos){
        if (archiveName.getText().toString().length() > 0)
            arcName = archiveName.getText().toString();
        int idx = arcName.lastIndexOf('.');
        String name = arcName;
        if (idx != -1)
            name = name.substring(0, idx);
        // Indexed by type position, so this order must match both type lists built in the
        // constructor.
        String[] exts = new String[]{".7z", ".zip", ".tar", ".gz", ".bz2", ".xz"};
        archiveName.setText(name + exts[pos]);
    }

    /**
     * Returns the switch list for compressArchive; disabled controls add nothing. For example, 7z
     * with solid checked, no password, level "Fast" and split position 0 gives -o<dest>, -w<dest>,
     * -t7z, -ms=on, -mx3.
     */
    public String[] getArcCreateOptions(){
        List<String> list = new ArrayList<>();
        list.add("-o" + dest.getAbsolutePath());
        list.add("-w" + dest.getAbsolutePath());

        String[] arcType = new String[]{"-t7z", "-tzip", "-ttar", "-tgzip", "-tbzip2", "-txz"};
        list.add(arcType[archiveType.getSelectedItemPosition()]);

        // Solid mode is enabled only for 7z, so every other type gets neither -ms=on nor -ms=off.
        if(createSolid.isEnabled() && createSolid.isChecked())
            list.add("-ms=on");
        else if(createSolid.isEnabled())
            list.add("-ms=off");

        // A password switch needs the box enabled and checked and a non-empty password; with an
        // empty field the archive is built without -p.
        if(enablePassword.isEnabled() && enablePassword.isChecked() && archivePassword.isEnabled() && archivePassword.getText().toString().length() > 0){
            list.add("-p" + archivePassword.getText().toString());

            // For 7z, method index 1 ("Data & Filenames") adds header encryption; index 0 encrypts
            // data only and needs no extra switch.
            if(archiveType.getSelectedItemPosition() == 0){ // 7z
                if(archiveEncryptMethod.getSelectedItemPosition() == 1)
                    list.add("-mhe=on");
            }else if(archiveType.getSelectedItemPosition() == 1){ // zip
                if(archiveEncryptMethod.getSelectedItemPosition() == 0)
                    list.add("-mem=ZipCrypto");
                else if(archiveEncryptMethod.getSelectedItemPosition() == 1)
                    list.add("-mem=AES256");
            }
        }

        if(archiveCompressLevel.isEnabled()) {
            String[] clArgs;
            // Each array must have exactly as many entries as the level labels loaded for that
            // type; Tar has no case because its level spinner is disabled.
            switch (archiveType.getSelectedItemPosition()) {
                case 0: // 7z
                case 1: // zip
                    clArgs = new String[]{
                            "-mx0", "-mx1", "-mx3", "-mx5", "-mx7", "-mx9"
                    };
                    list.add(clArgs[archiveCompressLevel.getSelectedItemPosition()]);
                    break;

                case 3: // GZip
                    clArgs = new String[]{
                            "-mx1", "-mx5", "-mx7", "-mx9"
                    };
                    list.add(clArgs[archiveCompressLevel.getSelectedItemPosition()]);
                    break;

                case 4: // BZip2
                case 5: // XZ
                    clArgs = new String[]{
                            "-mx1", "-mx3", "-mx5", "-mx7", "-mx9"
                    };
                    list.add(clArgs[archiveCompressLevel.getSelectedItemPosition()]);
                    break;
            }
        }

        if(archiveSplitSize.isEnabled()){
            int idx = archiveSplitSize.getSelectedItemPosition();
            // Position 5 is the custom-size entry and position 0 adds no volume switch. Other
            // labels are lowercased and lose their last character, so a custom "700MB" becomes
            // -v700m and "10B" becomes -v10.
            if(idx != 0 && idx != 5) {
                String option = arcSplitSizeAdapter.getItem(idx).toLowerCase();
                list.add("-v" + option.substring(0, option.length()-1));
            }
        }
        return list.toArray(new String[0]);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.dialogButtonOK:
                // all archive creation options are passed in args[]
                String[] args = getArcCreateOptions();
                try {
                    // The output path uses the name field's text rather than arcName, so the
                    // user's edits to the name take effect.
                    new P7Zip(context, dest.getAbsolutePath()+File.separator+archiveName.getText().toString()).compressArchive(fList, args);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The dialog closes even when compression throws; the IOException is only printed.
                dismiss();
                break;

            case R.id.dialogButtonCancel:
                dismiss();
                break;

            case R.id.ok_button:
                // An empty size returns early and leaves the custom dialog open.
                if(volumeDialog != null && volSize != null && volMet != null){
                    if(volSize.getText().toString().length() <= 0)
                        return;
                    String[] volSuff = new String[]{"B", "KB", "MB", "GB"};
                    // Size text plus unit, e.g. "700" with unit index 2 gives "700MB".
                    String volName = volSize.getText().toString() + volSuff[volMet.getSelectedItemPosition()];
                    // hasItem gives an index or -1; a new size is added once and looked up again,
                    // so entering the same size later selects the existing entry instead of adding
                    // a duplicate.
                    int index = arcSplitSizeAdapter.hasItem(volName);
                    if(index == -1){
                        arcSplitSizeAdapter.add(volName);
                        index = arcSplitSizeAdapter.hasItem(volName);
                    }
                    if(index != -1)
                        archiveSplitSize.setSelection(index);
                }else{
                    archiveSplitSize.setSelection(0);
                }
                volumeDialog.dismiss();
                break;

            case R.id.cancel_button:
                if(volumeDialog != null) {
                    volumeDialog.dismiss();
                    // Moves the split spinner back to position 0, which getArcCreateOptions treats
                    // as no volume switch.
                    archiveSplitSize.setSelection(0);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The password checkbox enables or disables the password field, method spinner and show
        // box together; the show box only changes the input type.
        if(buttonView.getId() == R.id.enable_password){
            if(enablePassword.isChecked()){
                archivePassword.setEnabled(true);
                archiveEncryptMethod.setEnabled(true);
                showPassword.setEnabled(true);
            }else{
                archivePassword.setEnabled(false);
                archiveEncryptMethod.setEnabled(false);
                showPassword.setEnabled(false);
            }
        }else if(buttonView.getId() == R.id.show_arc_password){
            if(showPassword.isChecked()) {
                archivePassword.setInputType(InputType.TYPE_CLASS_TEXT);
            }else {
                // TYPE_CLASS_TEXT alone shows the characters; adding TYPE_TEXT_VARIATION_PASSWORD
                // masks them.
                archivePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        }
    }
}
