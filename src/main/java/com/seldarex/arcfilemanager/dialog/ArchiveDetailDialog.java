/*
 * Shows an archive's details as one block of text in a dialog whose OK button closes it.
 */
package com.seldarex.arcfilemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.entity.ArchiveDetails;

public class ArchiveDetailDialog extends Dialog {

    public ArchiveDetailDialog(Context context, ArchiveDetails archiveDetails) {
        super(context);
        setContentView(R.layout.archive_detail_layout);
        TextView textView = findViewById(R.id.archive_datail_tv);
        // The text is whatever ArchiveDetails.toString() returns, so that method sets how the
        // details read.
        textView.setText(archiveDetails.toString());

        findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
