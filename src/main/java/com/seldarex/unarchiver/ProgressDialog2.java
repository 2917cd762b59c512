/*
 * Shows a non-cancelable progress dialog for an archive operation that runs on a worker thread,
 * and lets that worker ask the user questions. The worker polls updateStatusInfo to push progress
 * and to read the pause and stop flags that the dialog buttons set. Every view change is posted
 * through runOnUiThread, so the context must be an Activity, and onDismiss also casts it to
 * FileManagerActivity. getPassword and existsCallback block the worker, checking every 200 ms
 * until a dialog button stores an answer in archivePassword or userChoice. taskCompleted or
 * archiveError ends the run by swapping Pause/Cancel for OK.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.seldarex.arcfilemanager.FileManagerActivity;
import com.seldarex.arcfilemanager.R;
import com.seldarex.arcfilemanager.SettingsActivity;
import com.seldarex.arcfilemanager.Utils;
import com.seldarex.arcfilemanager.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;

public class ProgressDialog2 implements DialogInterface.OnDismissListener {

	Object lock = new Object();
	private TextView fileNameTV;
	private ProgressBar progressBar;
	private Dialog progressDialog;
	private Context context;
	private Button pauseButton;
	private volatile boolean paused;
	private Button cancelButton;
	private Button okButton;
	private boolean autoClose;
	private String title;
	private long startTime;
	private volatile boolean stopped;
	private int operation;
	
	/**
	 * Holds -1 while no overwrite answer is pending; existsCallback waits for any other value.
	 */
	private volatile int userChoice;
	/**
	 * Stays null until the password dialog answers; an empty string means the user cancelled.
	 */
	private volatile String archivePassword;
	
	private Dialog errorDialog;
	private ArrayAdapter<String> currentErrorAdapter;
	private ListView currentErrorLV;
	/**
	 * Counts every error passed in, even those reported before the error dialog was built.
	 */
	private int totalErrorCount;
	private TextView totalErrorTV;
	private String openFileName;
	private TextView totalProgressTV;
	private long _range;
	
	/**
	 * Operations 0 to 3 pick the title; any other value leaves the title null. The dialog is shown
	 * before the constructor returns, and startTime is taken just before that so taskCompleted can
	 * report the elapsed time.
	 */
	public ProgressDialog2(Context ctx, int op, boolean show_progress_only) {
		context = ctx;
		progressDialog = new Dialog(context);
		operation = op;
		switch(operation) {
		case P7Zip.UPDATE_OPTION_ADD:
			title = "Compressing...";
			break;
		case P7Zip.UPDATE_OPTION_UPDATE:
			title = "Updating...";
			break;			
		case P7Zip.UPDATE_OPTION_DELETE:
			title = "Deleting...";
			break;
		case P7Zip.UPDATE_OPTION_EXTRACT:
			title = "Extracting...";
			break;
		}
		autoClose = false;
		progressDialog.setTitle(title);
		progressDialog.setContentView(R.layout.common_progress_layout);
		progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(this);
		paused = false;
		stopped = false;
		userChoice = -1;
		initUI(show_progress_only);
		startTime = System.currentTimeMillis();
		progressDialog.show();
	}
	
	private void initUI(boolean show_progress_only) {
		progressBar = progressDialog.findViewById(R.id.total_progress);
		fileNameTV = progressDialog.findViewById(R.id.common_progress_file);
		fileNameTV.setText("Starting...");
		// Hides the per-file line but keeps the bar and percentage visible.
		if(show_progress_only)
			fileNameTV.setVisibility(View.GONE);
		totalProgressTV = progressDialog.findViewById(R.id.total_progress_text);
		okButton = progressDialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();
				// Runs the finish callback when dialogs auto-close by setting or when the
				// "auto_close_show_hint" preference has been cleared; otherwise
				// Utils.showDialogToUser is called instead.
				if(SettingsActivity.isAutoCloseDialogs(context) || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_close_show_hint", true)) {
					if(context != null && context instanceof FileManagerActivity)
						((FileManagerActivity)context).archiveFinishCallback();
				}
				else Utils.showDialogToUser(context);
			}
			
		});
		pauseButton = progressDialog.findViewById(R.id.dialogButtonPause); 
		if(paused)
			pauseButton.setText(context.getString(R.string.continue_button));
		else pauseButton.setText(context.getString(R.string.pause_button));
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only flips the flag; the worker sees it the next time it calls updateStatusInfo,
				// which then returns 1 and skips the UI update.
				paused = !paused;
				if(paused) {
					pauseButton.setText(context.getString(R.string.continue_button));
					progressDialog.setTitle(title + " (Paused)");
				}
				else {
					pauseButton.setText(context.getString(R.string.pause_button));
					progressDialog.setTitle(title);
				}
			}
			
		});
		cancelButton = progressDialog.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button means stopped is set only once; the dialog stays open until
				// the worker sees the 2 from updateStatusInfo and reports completion or an error.
				cancelButton.setText("Stopping...");
				cancelButton.setEnabled(false);
				stopped = true;
			}
		});
	}
	
	/**
	 * When true, taskCompleted closes the dialog and opens the file named by setOpenFileName
	 * instead of waiting for OK.
	 */
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}
	
	/**
	 * Forces the bar to 100% whatever progress was last reported, then swaps Cancel for OK.
	 */
	public void taskCompleted() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pauseButton.setVisibility(View.INVISIBLE);
				fileNameTV.setTextColor(Color.GREEN);
				String timeStr = "Operation completed successfully in - " + Utils.millisToString(System.currentTimeMillis() - startTime);
				fileNameTV.setText(timeStr);
				progressBar.setProgress(100);
				totalProgressTV.setText("100%");	
				cancelButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
				
				// The setting only applies when autoClose is false; with autoClose true the block
				// below dismisses and opens the file instead.
				if(!autoClose && SettingsActivity.isAutoCloseDialogs(context)) {//auto close requested by setting
					progressDialog.dismiss();
					Toast.makeText(context, timeStr, Toast.LENGTH_LONG).show();
					if(context != null && context instanceof FileManagerActivity)
						((FileManagerActivity)context).archiveFinishCallback();
				}
				if(autoClose) {
					progressDialog.dismiss();
					String outPath = Utils.getTempPath(context);
					if(!outPath.endsWith(File.separator))
						outPath += File.separator;
					// The name is joined to the temp directory, adding a separator if needed, e.g.
					// "/data/tmp" plus "a.zip" gives "/data/tmp/a.zip".
					String openFilePath = outPath + openFileName;
					// A nested archive is opened inside the app; any other file is handed to an
					// external viewer through a FileProvider content URI.
					if(new FileInfoEx(new File(openFilePath)).isArchive()) {
						((FileManagerActivity)context).openContextForArchive(openFilePath, true);
					}
					else {
							File nFile = new File(openFilePath);
							if(nFile.exists()) {
								String type = Utils.getMimeTypeForFile(new FileInfoEx(nFile));
								// Falls back to a wildcard type so the intent can still match a
								// viewer when no MIME type is known.
								if (type== null) type = "*/*"; //$NON-NLS-1$
								Intent intent = new Intent(Intent.ACTION_VIEW);						
			
								Uri uri = FileProvider.getUriForFile(context, "com.seldarex.arcfilemanager.provider", nFile);
					            intent.setDataAndType(uri, type);
					            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					            try {
									context.startActivity(intent);
								} catch (Exception e) {
									Toast.makeText(context, "No activity found", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
									e.printStackTrace();
								}														
							}//end if
							else Toast.makeText(context, context.getString(R.string.error_txt), Toast.LENGTH_SHORT).show();
					}						
				}
			}
		});
	}
	
	/**
	 * Mirrors taskCompleted but shows the message in red; it closes itself and shows a toast only
	 * when the auto-close setting is on.
	 */
	public void archiveError(final String errorMsg) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pauseButton.setVisibility(View.INVISIBLE);
				fileNameTV.setTextColor(Color.RED);
				fileNameTV.setText(errorMsg);
				progressBar.setProgress(100);
				totalProgressTV.setText("100%");	
				cancelButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);				
				if(SettingsActivity.isAutoCloseDialogs(context)) {
					progressDialog.dismiss();
					Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Runs on every dismissal, from OK or from an auto-close, so the file list is always reloaded
	 * after the operation ends.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		((FileManagerActivity)context).reloadList();
	}
	
	/**
	 * The count is increased on the caller's thread before the UI update is posted, so the label
	 * shows the running total when the post runs.
	 */
	public void showErrorDialog(final String errorMsg) {
		totalErrorCount++;
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The error dialog is built lazily on the first error and reused; if the user
				// dismissed it, it is shown again with its earlier messages still listed.
				if(errorDialog == null)
					showTotalErrorDialog();
				if(!errorDialog.isShowing())
					errorDialog.show();
				if(currentErrorLV != null && currentErrorAdapter != null) {
					currentErrorAdapter.add(errorMsg);
					currentErrorAdapter.notifyDataSetChanged();
				}
				if(totalErrorTV != null)
					totalErrorTV.setText("Total Error : " + totalErrorCount);
			}
		});
	}
	
	/**
	 * Each call builds a new dialog and adapter, so calling it directly drops any messages already
	 * listed.
	 */
	public void showTotalErrorDialog() {		
		errorDialog = new Dialog(context);
		errorDialog.setTitle(R.string.error_txt);
		errorDialog.setContentView(R.layout.error_dialog_layout);
		errorDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		errorDialog.setCancelable(true);
		currentErrorLV = errorDialog.findViewById(R.id.current_error);
		currentErrorAdapter = new ArrayAdapter<String>(context, R.layout.error_item_layout);
		currentErrorLV.setAdapter(currentErrorAdapter);
		totalErrorTV = errorDialog.findViewById(R.id.total_error);
		Button cancelButton = errorDialog.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorDialog.dismiss();
			}
		});
	}
	
	/**
	 * Synchronized, so only one worker at a time can wait for a password from this instance.
	 * Returns the typed text, or null when the user cancels or confirms an empty field; for
	 * example, "abc" returns "abc".
	 */
	public synchronized String getPassword() {		
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showGetPasswordDialog();
			}
		});
		
		// wait until the password dialog sets a value
		while(true) {
			try {
				Thread.sleep(P7Zip.THREAD_SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(archivePassword != null)
				break;
		}
		String p = null;
		if(archivePassword.length() > 0)
			p = archivePassword;
		// Reset so the next call waits for a fresh answer instead of reusing this one.
		archivePassword = null;
		return p;
	}
	
	/**
	 * Must run on the UI thread; getPassword posts it there and then waits for one of its buttons.
	 */
	public void showGetPasswordDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.enter_password_txt);
		dialog.setContentView(R.layout.password_dialog_layout);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(false);
		final EditText passText = dialog.findViewById(R.id.password_text);
		CheckBox show = dialog.findViewById(R.id.show_password);
		show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Ticking the box shows the typed text; clearing it masks the text again.
				if(isChecked) passText.setInputType(InputType.TYPE_CLASS_TEXT);
				else passText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
		Button okButton = dialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				archivePassword = passText.getText().toString();
				dialog.dismiss();
			}			
		});
		Button cancelButton = dialog.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				archivePassword = "";
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns 2 to stop, 1 while paused, 0 to continue. Stop is checked first, so pressing Cancel
	 * while paused still returns 2. progress is shown as a percentage, e.g. 42 displays "42%".
	 */
	public int updateStatusInfo(final int progress, final String fileName) {
		if(stopped)//user wants to stop
			return 2;
		if(paused)
			return 1;
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(fileName != null)
					fileNameTV.setText(fileName);
				progressBar.setProgress(progress);
				totalProgressTV.setText(progress + "%");
			}
		});
		return 0;
	}

	/**
	 * Each element is cast to String and passed through showErrorDialog, so each one adds a list
	 * row and increases the total.
	 */
	public void totalErrorCB(ArrayList errors) {
		for(int i=0;i<errors.size();++i){
			showErrorDialog((String)errors.get(i));
		}
	}
	
	/**
	 * Blocks the calling worker until the overwrite dialog answers. Returns 1 plus the chosen
	 * spinner position, e.g. the third entry gives 3, or 6 when the user cancels, and then resets
	 * userChoice to -1 for the next file.
	 */
	public int existsCallback(final String fileName) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showFileExistsDialog(fileName);
			}
		});
		
		while(true) {			
			try {
				Thread.sleep(P7Zip.THREAD_SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			if(userChoice !=  -1)
				break;
		}//end while
		int ret = userChoice;
		userChoice = -1;//reset
		return ret;
	}
	
	public void showFileExistsDialog(final String fileName) {
		// Clears any earlier answer before the dialog can take a new one.
		userChoice = -1;
		final Dialog fileExistsDialog = new Dialog(context);
		fileExistsDialog.setTitle(R.string.file_exists_txt);
		fileExistsDialog.setContentView(R.layout.file_exists_layout);
		fileExistsDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		fileExistsDialog.setCancelable(false);
		fileExistsDialog.setCanceledOnTouchOutside(false);
		TextView msgTV = fileExistsDialog.findViewById(R.id.file_exists_text);
		String msg = String.format("%s already exists. Overwrite it?", fileName);
		msgTV.setText(msg);
		final Spinner existsSpinner = fileExistsDialog.findViewById(R.id.exists_choise);
		Button okButton = fileExistsDialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The +1 keeps every spinner answer away from -1, which existsCallback treats as
				// no answer yet.
				userChoice = existsSpinner.getSelectedItemPosition() + 1;				
				fileExistsDialog.dismiss();
			}
		});
		Button cancelButton = fileExistsDialog.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userChoice = 6;//cancel
				fileExistsDialog.dismiss();
			}
		});
		fileExistsDialog.show();		
	}
	
	/**
	 * The name is relative to the temp directory and is only used when taskCompleted runs with
	 * autoClose set.
	 */
	public void setOpenFileName(String name) {
		openFileName = name;
	}
}
