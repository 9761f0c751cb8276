/*
 * Runs a file browser screen that lists one folder at a time, lets the user tick files and lock or
 * unlock them with a password, and shows a banner ad. Tab buttons, folder rows, Up, Refresh and
 * Back all end in populateFiles, which rebuilds the list from the folder's contents and records
 * the prior folder in the static history unless the move is a back move. Each row keeps its File
 * as the view tag and its checkbox as the third child. getSelectedFiles reads those back when the
 * password dialog reports Lock or Unlock. FileEncryptor reports through pre and post callbacks
 * that bracket a wait dialog and end by relisting the current folder, and handler exceptions
 * surface as message boxes through ReportError.
 */
package com.zenravan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.filelocker.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

/**
 * Navigation state is static, so it outlives a recreated activity in the same process. onCreate
 * then lists the current folder again; a fresh start opens All Files.
 */
public class MainActivity extends Activity implements PasswordActivity.PasswordDialogListener, FileEncryptor.FileEncryptorListener
{
    /**
     * Ad unit handed to the banner AdView that onCreate builds in code.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Folder shown in the list; only populateFiles assigns it, and Up, Refresh and the
     * encrypt/decrypt post callbacks read it back.
     */
    static File pCurrentPath = null;
    /**
     * Folders left by forward moves; populateFiles pushes onto it when rIsBack is false, and
     * onBackPressed pops from it.
     */
    static Stack<File> pHistory = new Stack<>();

    private AdView adView;

    /**
     * Row of tab buttons; resetHeadButtons casts each of its children to Button.
     */
    LinearLayout pLinearLayout_Head = null;
    /**
     * The tag of each of the four tab buttons works as a one-shot back flag: onBackPressed sets it
     * to true, and the click handler reads a non-null tag as rIsBack, then clears it.
     */
    Button pButton_AllFiles = null;
    Button pButton_Downloads = null;
    Button pButton_Music = null;
    Button pButton_Movies = null;
    ImageButton pButton_Up = null;
    ImageButton pButton_Refresh = null;
    Button pButton_Lock = null;
    Button pButton_Unlock = null;
    ScrollView pScrollView_List = null;
    LinearLayout pLinearLayout_List = null;
    LinearLayout pLinearLayout_Banner = null;
    TextView pTextView_Path = null;
    CheckBox pCheckBox_SelectAll = null;
    /**
     * Built in onCreate with this activity as its listener, so its results come back through the
     * FileEncryptor_on* methods below.
     */
    FileEncryptor pFileEncryptor = null;
    /**
     * Wait dialog opened by a pre-callback and dismissed by the matching post-callback.
     */
    AlertDialog pWaitMessagebox = null;

    @Override
    protected void onCreate(Bundle rSavedInstanceState)
    {
        // setContentView has to run before the findViewById calls, which would otherwise find
        // nothing.
        super.onCreate(rSavedInstanceState);
        setContentView(R.layout.activity_main);

        try
        {
            // Get the layouts
            pLinearLayout_Banner = findViewById(R.id.LinearLayout_Banner);
            pLinearLayout_Head = findViewById(R.id.LinearLayout_Tabs);
            // Get the buttons
            pButton_AllFiles = findViewById(R.id.Button_AllFiles);
            pButton_Downloads = findViewById(R.id.Button_Downloads);
            pButton_Music = findViewById(R.id.Button_Music);
            pButton_Movies = findViewById(R.id.Button_Movies);
            pButton_Up = findViewById(R.id.Button_Up);
            pButton_Refresh = findViewById(R.id.Button_Refresh);
            pButton_Lock = findViewById(R.id.Button_Lock);
            pButton_Unlock = findViewById(R.id.ButtonUnlock);
            pScrollView_List = findViewById(R.id.ScrollView_List);
            pLinearLayout_List = findViewById(R.id.LinearLayout_List);
            pTextView_Path = findViewById(R.id.TextView_Path);
            pCheckBox_SelectAll = findViewById(R.id.CheckBox_SelectAll);
            pFileEncryptor = new FileEncryptor(this);

            HideBar();

            // The banner is created in code rather than in the layout and placed into
            // LinearLayout_Banner before the first ad request is sent.
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(AD_UNIT_ID);

            pLinearLayout_Banner.addView(adView);

            adView.loadAd(new AdRequest.Builder().build());

            // A recreated activity lists the folder it showed, without a new history entry.
            if(rSavedInstanceState != null && pCurrentPath != null && pCurrentPath.exists())
            {
                populateFiles(pCurrentPath, true);
            }
            else
            {
                // Fresh start: the tag of the All Files button is null, so this is a forward move,
                // and a folder left in the static path by an earlier instance in the same process
                // is pushed onto the history.
                button_AllFiles_Click(pButton_AllFiles);
            }
        }
        catch (Exception ex)
        {
            // Any failure while wiring up the screen is shown as an error message box instead of
            // ending the activity.
            ReportError(ex);
        }
    }

    /**
     * super.onBackPressed is never called, so Back only walks the folder history; with an empty
     * history it does nothing and never leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if(!pHistory.empty())
            {
                File iDir = pHistory.pop();
                // A popped folder that no longer exists is dropped, so that press uses up the
                // entry without moving.
                if(iDir != null && iDir.exists())
                {
                    // File.compareTo compares path strings, so a tab is matched only when the
                    // popped path is spelled exactly like the storage root or public folder.
                    if(iDir.compareTo(Environment.getExternalStorageDirectory()) == 0)
                    {
                        // Setting the tag makes the tab handler highlight its tab and list with
                        // rIsBack true, so going back adds no new history entry.
                        pButton_AllFiles.setTag(true);
                        button_AllFiles_Click(pButton_AllFiles);
                    }
                    else if(iDir.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) == 0)
                    {
                        pButton_Downloads.setTag(true);
                        button_Downloads_Click(pButton_Downloads);
                    }
                    else if(iDir.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)) == 0)
                    {
                        pButton_Music.setTag(true);
                        button_Music_Click(pButton_Music);
                    }
                    else if(iDir.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)) == 0)
                    {
                        pButton_Movies.setTag(true);
                        button_Movies_Click(pButton_Movies);
                    }
                    else
                    {
                        // Any other folder is listed directly as a back move.
                        populateFiles(iDir, true);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        HideBar();

        // adView stays null if onCreate failed before creating it, hence the guards in resume,
        // pause and destroy.
        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override
    public void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }

        HideBar();

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void linearLayout_FileEntry_Click(View rSender)
    {
        try
        {
            LinearLayout iLinearLayout = (LinearLayout)rSender;
            // The tag is the File that createListEntry stored on the row.
            File iFile = (File)iLinearLayout.getTag();
            // Disabled rows, which are inaccessible files, get no click callbacks, so only
            // openable folders and accessible files reach here.
            if(iFile.isDirectory())
            {
                // Folders that are also tab roots go through their tab handler so the matching tab
                // is highlighted; the tag of that button is null, so this counts as a forward
                // move.
                if(iFile.compareTo(Environment.getExternalStorageDirectory()) == 0)
                {
                    button_AllFiles_Click(pButton_AllFiles);
                }
                else if(iFile.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) == 0)
                {
                    button_Downloads_Click(pButton_Downloads);
                }
                else if(iFile.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)) == 0)
                {
                    button_Music_Click(pButton_Music);
                }
                else if(iFile.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)) == 0)
                {
                    button_Movies_Click(pButton_Movies);
                }
                else
                {
                    // Forward move: the folder being left is pushed onto the history.
                    populateFiles(iFile, false);
                }
            }
            else
            {
                // A tap on a file row toggles its checkbox; index 2 is the checkbox because
                // createListEntry adds icon, name and checkbox in that order.
                CheckBox iCheckBox = (CheckBox)iLinearLayout.getChildAt(2);
                iCheckBox.setChecked(!iCheckBox.isChecked());
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    public void button_AllFiles_Click(View rSender)
    {
        try
        {
            File iDir;
            // Falls back to the filesystem root when external storage is missing.
            if(Environment.getExternalStorageDirectory().exists())
            {
                iDir = Environment.getExternalStorageDirectory();
            }
            else
            {
                iDir = new File("/");
            }
            if(iDir.exists())
            {
                // rSender must be a Button, since its tag carries the back flag.
                Button iButton = (Button)rSender;
                resetHeadButtons(iButton);
                // A non-null tag means onBackPressed sent this call, so the move is not recorded
                // in the history.
                populateFiles(iDir, iButton.getTag() != null);
                // Clearing the tag makes the next ordinary tap a forward move again.
                iButton.setTag(null);
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    public void button_Downloads_Click(View rSender)
    {
        try
        {
            // Unlike All Files, this tab and the Music and Movies tabs do nothing when their
            // folder is missing.
            File iDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if(iDir.exists())
            {
                Button iButton = (Button)rSender;
                resetHeadButtons(iButton);
                populateFiles(iDir, iButton.getTag() != null);
                iButton.setTag(null);
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    public void button_Music_Click(View rSender)
    {
        try
        {
            File iDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if(iDir.exists())
            {
                Button iButton = (Button)rSender;
                resetHeadButtons(iButton);
                populateFiles(iDir, iButton.getTag() != null);
                iButton.setTag(null);
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    public void button_Movies_Click(View rSender)
    {
        try
        {
            File iDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if(iDir.exists())
            {
                Button iButton = (Button)rSender;
                resetHeadButtons(iButton);
                populateFiles(iDir, iButton.getTag() != null);
                iButton.setTag(null);
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    /**
     * Up is a forward move: with /storage/emulated/0/Music/Rock shown, the parent equals the
     * public Music folder, so the Music tab is highlighted, Music is listed, and Rock is pushed
     * onto the history for Back.
     */
    public void button_Up_Click(View rSender)
    {
        try
        {
            // The root "/" has no parent, so Up does nothing there.
            if(pCurrentPath != null && pCurrentPath.exists() && pCurrentPath.getParentFile() != null && pCurrentPath.getParentFile().exists())
            {
                File iParent = pCurrentPath.getParentFile();

                if(iParent.compareTo(Environment.getExternalStorageDirectory()) == 0)
                {
                    button_AllFiles_Click(pButton_AllFiles);
                }
                else if(iParent.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) == 0)
                {
                    button_Downloads_Click(pButton_Downloads);
                }
                else if(iParent.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)) == 0)
                {
                    button_Music_Click(pButton_Music);
                }
                else if(iParent.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)) == 0)
                {
                    button_Movies_Click(pButton_Movies);
                }
                else
                {
                    // Parents that are not tab roots are listed without changing the tab
                    // highlight.
                    populateFiles(iParent, false);
                }
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    /**
     * Relists with rIsBack true so no history entry is added; rows are rebuilt, so all selections
     * and the select-all box are cleared.
     */
    public void button_Refresh_Click(View rSender)
    {
        try
        {
            if(pCurrentPath != null && pCurrentPath.exists())
            {
                populateFiles(pCurrentPath, true);
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    public void button_Lock_Click(View rSender)
    {
        try
        {
            // Only checks that something is selected; the files to lock are read again from the
            // checkboxes when the dialog reports Lock.
            ArrayList<File> iFiles = getSelectedFiles();
            if(!iFiles.isEmpty())
            {
                ShowLockPassword();
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    public void button_Unlock_Click(View rSender)
    {
        try
        {
            ArrayList<File> iFiles = getSelectedFiles();
            if(!iFiles.isEmpty())
            {
                ShowUnlockPassword();
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    /**
     * Copies the select-all state to each enabled row checkbox; disabled rows stay unticked,
     * matching getSelectedFiles.
     */
    public void checkBox_SelectAll_Click(View rSender)
    {
        try
        {
            CheckBox iCheckBox = (CheckBox)rSender;

            for(int i = 0; i < pLinearLayout_List.getChildCount(); i++)
            {
                LinearLayout iLinearLayout_File = (LinearLayout)pLinearLayout_List.getChildAt(i);
                // The checkbox is the last child of each row built by createListEntry.
                CheckBox iCheckBox_File = (CheckBox)iLinearLayout_File.getChildAt(iLinearLayout_File.getChildCount() - 1);
                if(iCheckBox_File.isEnabled())
                {
                    // A change of state fires the row listener, which recolours the name and sets
                    // the select-all box again to the same state.
                    iCheckBox_File.setChecked(iCheckBox.isChecked());
                }
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void passwordActivity_onLockClick(DialogFragment rDialog, String rPass)
    {
        try
        {
            // Selection is taken from the list at the moment Lock is confirmed in the dialog.
            pFileEncryptor.encryptFiles(getSelectedFiles(), rPass);
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void passwordActivity_onUnlockClick(DialogFragment rDialog, String rPass)
    {
        try
        {
            pFileEncryptor.decryptFiles(getSelectedFiles(), rPass);
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void passwordActivity_onCancelClick(DialogFragment rDialog)
    {
        try
        {
            HideBar();
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void passwordActivity_onWrongPassword(DialogFragment rDialog)
    {
        try
        {
            // Message text is fixed rather than taken from string resources.
            showMessagebox("Passwords don't match.", true);
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void FileEncryptor_onPreEncrypt()
    {
        try
        {
            // Kept in a field so the post-callback can close it.
            pWaitMessagebox = showWaitMessagebox(getString(R.string.please_wait));
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void FileEncryptor_onPostEncrypt(boolean result)
    {
        try
        {
            // pWaitMessagebox was opened in the matching pre-callback, so each post must follow its
            // pre.
            pWaitMessagebox.dismiss();

            if(result)
            {
                showMessagebox(getString(R.string.file_locked), false);
            }
            else
            {
                showMessagebox(getString(R.string.file_lock_fail), true);
            }

            // Relists the folder as a back move so changed files show up without a history entry;
            // this also clears the selection.
            populateFiles(pCurrentPath, true);
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void FileEncryptor_onPreDecrypt()
    {
        try
        {
            pWaitMessagebox = showWaitMessagebox(getString(R.string.please_wait));
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    @Override
    public void FileEncryptor_onPostDecrypt(boolean result)
    {
        try
        {
            // Same pairing as on the encrypt side: the dialog from FileEncryptor_onPreDecrypt is
            // closed here.
            pWaitMessagebox.dismiss();

            if(result)
            {
                showMessagebox(getString(R.string.file_unlocked), false);
            }
            else
            {
                showMessagebox(getString(R.string.file_unlock_fail), true);
            }

            populateFiles(pCurrentPath, true);
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    /**
     * FileEncryptor errors share the same error message box.
     */
    @Override
    public void FileEncryptor_onError(Exception rException)
    {
        ReportError(rException);
    }

    void resetHeadButtons(Button rSelectedButton)
    {
        try
        {
            // Every tab is first reset to transparent with white text, then only the chosen one is
            // drawn white with black text.
            for(int i = 0; i < pLinearLayout_Head.getChildCount(); i++)
            {
                pLinearLayout_Head.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                ((Button)pLinearLayout_Head.getChildAt(i)).setTextColor(Color.WHITE);
            }
            rSelectedButton.setBackgroundColor(Color.WHITE);
            rSelectedButton.setTextColor(Color.BLACK);
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    void populateFiles(File rDir, boolean rIsBack)
    {
        try
        {
            // A null, missing or non-folder argument leaves the current list, path and history
            // untouched.
            if(rDir != null && rDir.isDirectory() && rDir.exists())
            {
                // Only forward moves push, and only once a folder has been listed, so the history
                // never holds null from here.
                if(!rIsBack && pCurrentPath != null)
                {
                    pHistory.add(pCurrentPath);
                }

                pCurrentPath = rDir;
                pCheckBox_SelectAll.setChecked(false);
                // Header shows the folder's last name, e.g. "Download" for
                // /storage/emulated/0/Download, and the text "root" when the path is exactly "/".
                pTextView_Path.setText(rDir.getPath().compareTo("/") != 0 ? rDir.getName() : "root");
                pLinearLayout_List.removeAllViews();

                // listFiles returns null when the folder cannot be read or an I/O error occurs;
                // the list is then left empty.
                File[] iFiles = rDir.listFiles();

                if(iFiles != null)
                {
                    // Folders and files are mixed in one case-insensitive name order, e.g.
                    // "b.txt", "apple", "Alpha" become "Alpha", "apple", "b.txt"; Arrays.sort is
                    // stable, so names equal apart from case keep their listFiles order.
                    Arrays.sort(iFiles, new Comparator<File>()
                    {
                        @Override
                        public int compare(File rFirst, File rSecond)
                        {
                            return String.CASE_INSENSITIVE_ORDER.compare(rFirst.getName(), rSecond.getName());
                        }
                    });

                    for(File iFile : iFiles)
                    {
                        pLinearLayout_List.addView(createListEntry(iFile));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    // Creates a list entry, based on the File object
    // Also builds the event handlers
    LinearLayout createListEntry(File rFile)
    {
        // Row layout is icon at index 0, name at index 1 and checkbox at index 2; the click
        // handlers, select-all and getSelectedFiles rely on this order. On an exception the error
        // is reported and the return value is null.
        LinearLayout iResult = null;

        try
        {
            iResult = new LinearLayout(this);
            iResult.setClickable(true);
            // The File is kept as the row's tag so click handling and getSelectedFiles can recover
            // it.
            iResult.setTag(rFile);
            iResult.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    linearLayout_FileEntry_Click(v);
                }
            });

            LinearLayout.LayoutParams layPara = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels; the 1 px top margin separates rows.
            layPara.topMargin = 1;
            iResult.setLayoutParams(layPara);
            iResult.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imgFile = new ImageView(this);
            layPara = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            layPara.leftMargin = 5;
            layPara.gravity = Gravity.CENTER_VERTICAL;
            imgFile.setLayoutParams(layPara);
            // Folder icon for directories, list icon for everything else.
            imgFile.setImageDrawable(rFile.isDirectory() ? getResources().getDrawable(R.drawable.folder) : getResources().getDrawable(R.drawable.list));
            imgFile.setContentDescription("File Image");
            iResult.addView(imgFile);

            TextView txtFile = new TextView(this);
            // Zero width with weight 1 gives the name all spare width and pushes the checkbox to
            // the right edge.
            layPara = new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            layPara.weight = 1;
            layPara.leftMargin = 5;
            layPara.gravity = Gravity.CENTER_VERTICAL;
            txtFile.setLayoutParams(layPara);
            txtFile.setPadding(5, 5, 5, 5);
            txtFile.setText(rFile.getName());
            txtFile.setTextSize(12);
            iResult.addView(txtFile);

            CheckBox chkFile = new CheckBox(this);
            layPara = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            layPara.gravity = Gravity.CENTER_VERTICAL;
            chkFile.setLayoutParams(layPara);
            // Keeps the name colour and the select-all box in step with each row checkbox.
            chkFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                    {
                        ((TextView)((LinearLayout)buttonView.getParent()).getChildAt(1)).setTextColor(Color.parseColor("#00994C"));

                        // Leaves at the first enabled unticked row, so select-all is set only when
                        // each enabled row is ticked; with three enabled rows, ticking the third
                        // after the other two sets it, and disabled rows are ignored.
                        for(int i = 0; i < pLinearLayout_List.getChildCount(); i++)
                        {
                            CheckBox iChkFile = (CheckBox)((LinearLayout)pLinearLayout_List.getChildAt(i)).getChildAt(2);
                            if(!iChkFile.isChecked() && iChkFile.isEnabled())
                            {
                                return;
                            }
                        }

                        pCheckBox_SelectAll.setChecked(true);
                    }
                    else
                    {
                        // Unticking any row clears select-all and turns the name black again.
                        pCheckBox_SelectAll.setChecked(false);
                        ((TextView)((LinearLayout)buttonView.getParent()).getChildAt(1)).setTextColor(Color.BLACK);
                    }

                }
            });
            iResult.addView(chkFile);

            // Anything not both readable and writable gets a red name and a checkbox that can
            // never be ticked.
            boolean iCanAccess = rFile.canRead() && rFile.canWrite();
            if(!iCanAccess)
            {
                txtFile.setTextColor(Color.RED);
                chkFile.setEnabled(false);
                // Inaccessible folders stay enabled so they can still be opened; inaccessible
                // files become fully unclickable.
                iResult.setEnabled(rFile.isDirectory());
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }

        return iResult;
    }

    // Returns the selected files
    ArrayList<File> getSelectedFiles()
    {
        // Collects the tags of rows whose checkbox is enabled and ticked, in list order; the
        // result is an empty list, never null, when nothing is ticked or an error occurs.
        ArrayList<File> iResult = new ArrayList<>();

        try
        {
            for(int i = 0; i < pLinearLayout_List.getChildCount(); i++)
            {
                LinearLayout iLinearLayout_File = (LinearLayout)pLinearLayout_List.getChildAt(i);
                CheckBox iCheckBox_File = (CheckBox)iLinearLayout_File.getChildAt(iLinearLayout_File.getChildCount() - 1);
                if(iCheckBox_File.isEnabled() && iCheckBox_File.isChecked())
                {
                    iResult.add((File)iLinearLayout_File.getTag());
                }
            }
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }

        return iResult;
    }

    void ShowLockPassword()
    {
        try
        {
            // setCancelable(false) keeps Back and outside touches from closing the password
            // dialog.
            DialogFragment iDialog = new PasswordActivity();
            iDialog.setCancelable(false);
            // The fragment tag is the resource id number as text, not the string it names, and it
            // differs from the tag the unlock dialog uses.
            iDialog.show(getFragmentManager(), String.valueOf(R.string.lock));
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    void ShowUnlockPassword()
    {
        try
        {
            DialogFragment iDialog = new PasswordActivity();
            iDialog.setCancelable(false);
            iDialog.show(getFragmentManager(), String.valueOf(R.string.unlock));
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    /**
     * Shows the exception message as an error box; anything thrown while doing so is swallowed so
     * reporting cannot throw back into the caller.
     */
    void ReportError(Exception rException)
    {
        try
        {
            showMessagebox(rException.getMessage(), true);
        }
        catch (Exception ex)
        { }
    }

    /**
     * Called on create, resume, pause and cancel, and after each message box closes, so the action
     * bar is hidden again after these points.
     */
    void HideBar()
    {
        try
        {
            getActionBar().hide();
        }
        catch (Exception ex)
        {
            ReportError(ex);
        }
    }

    AlertDialog showWaitMessagebox(String rMessage)
    {
        AlertDialog iResult = null;

        try
        {
            AlertDialog.Builder iBuilder = new AlertDialog.Builder(this);
            TextView iTitle = new TextView(this);

            iTitle.setText(getString(R.string.working_title));
            iTitle.setTextColor(Color.BLACK);
            iTitle.setPadding(20, 20, 20, 20);

            iBuilder.setMessage(rMessage);
            iBuilder.setCustomTitle(iTitle);
            // No buttons and not cancelable, so only the dismiss in a post-callback closes it.
            iBuilder.setCancelable(false);

            iResult = iBuilder.create();
            iResult.show();
        }
        catch (Exception ex)
        { }

        // Null when building or showing the dialog failed.
        return iResult;
    }

    /**
     * Error boxes get a red error title; success boxes get a green success title.
     */
    AlertDialog showMessagebox(String rMessage, boolean rIsError)
    {
        AlertDialog iResult = null;

        try
        {
            AlertDialog.Builder iBuilder = new AlertDialog.Builder(this);
            TextView iTitle = new TextView(this);

            iTitle.setText(rIsError ? getString(R.string.error_title) : getString(R.string.success_title));
            iTitle.setTextColor(rIsError ? Color.RED : Color.parseColor("#006600"));
            iTitle.setPadding(20, 20, 20, 20);

            iBuilder.setMessage(rMessage);
            iBuilder.setCustomTitle(iTitle);
            iBuilder.setCancelable(false);
            // Pressing Ok also dismisses the dialog, so HideBar runs here and again from the
            // dismiss listener.
            iBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    HideBar();
                }
            });
            iResult = iBuilder.create();
            // The dismiss listener covers every way the dialog closes, not just Ok.
            iResult.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    HideBar();
                }
            });
            iResult.show();
        }
        catch (Exception ex)
        { }

        return iResult;
    }
}
