/*
 * Drives the main screen under Robolectric over a small tree in a temporary folder, and checks
 * listing, tabs, navigation, history, selection and locking end to end. setUp builds the tree,
 * points external storage at it and clears the static navigation state before the activity is
 * built. The helpers find rows by the File in each row's tag and read a row's children by
 * position: 0 icon, 1 name, 2 check box. open, answer and finishWork walk the password dialog, the
 * background work and the result box in that order, and idle the main looper after each step so
 * posted callbacks run.
 */
package com.zenravan;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.filelocker.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Each test gets a fresh folder that is deleted afterwards, so locked files never carry over.
     */
    @Rule
    public TemporaryFolder pFolder = new TemporaryFolder();

    File pStorage;
    MainActivity pActivity;

    @Before
    public void setUp() throws Exception
    {
        pStorage = pFolder.newFolder("storage");
        // Download, Music and Movies are the folders the tabs open; alpha/inner gives a nested
        // file for folder locking and for Up.
        for(String iName : new String[] { "Download/Sub", "Music", "Movies", "alpha/inner" })
        {
            new File(pStorage, iName).mkdirs();
        }
        write("Beta.txt", "beta");
        write("gamma.txt", "gamma");
        write("alpha/inner/deep.txt", "deep");
        // Delta links to a path that does not exist, so it is listed but can't be read, and the
        // root test expects a red name and a disabled box.
        Files.createSymbolicLink(new File(pStorage, "Delta").toPath(), new File(pStorage, "missing").toPath());
        // Storage must be set before the activity is built below, because startListsTheStorageRoot
        // checks the first listing the activity shows.
        ShadowEnvironment.setExternalStorageDirectory(pStorage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(pStorage.toPath());

        // Navigation state is static and outlives the activity of an earlier test.
        MainActivity.pHistory.clear();
        MainActivity.pCurrentPath = null;
        // setup() takes the activity through create, start and resume, so its first listing is
        // already in place.
        pActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void write(String rName, String rText) throws Exception
    {
        // The texts are ASCII, so each character is one byte, which the length checks after
        // locking rely on.
        Files.write(new File(pStorage, rName).toPath(), rText.getBytes());
    }

    byte[] read(String rName) throws Exception
    {
        return Files.readAllBytes(new File(pStorage, rName).toPath());
    }

    LinearLayout row(String rName)
    {
        for(int i = 0; i < pActivity.pLinearLayout_List.getChildCount(); i++)
        {
            LinearLayout iRow = (LinearLayout)pActivity.pLinearLayout_List.getChildAt(i);
            // Rows are matched by the name of the File in their tag, not by the shown text.
            if(((File)iRow.getTag()).getName().equals(rName))
            {
                return iRow;
            }
        }
        // Failing with an AssertionError reports a missing row as a test failure that names it.
        throw new AssertionError(rName + " is not listed");
    }

    CheckBox box(String rName)
    {
        return (CheckBox)row(rName).getChildAt(2);
    }

    /**
     * Gives the colour the name has now, which selection and unreadable entries change.
     */
    int nameColor(String rName)
    {
        return ((TextView)row(rName).getChildAt(1)).getCurrentTextColor();
    }

    /**
     * Shown names in row order, so comparing with a list checks the sort order too.
     */
    ArrayList<String> listed()
    {
        ArrayList<String> iResult = new ArrayList<>();
        for(int i = 0; i < pActivity.pLinearLayout_List.getChildCount(); i++)
        {
            iResult.add(((TextView)((LinearLayout)pActivity.pLinearLayout_List.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return iResult;
    }

    void assertShows(String rPath, Button rTab)
    {
        assertEquals(rPath, pActivity.pTextView_Path.getText().toString());
        // Every tab is checked: only rTab has a white background and black text, and the others
        // are transparent with white text.
        for(int i = 0; i < pActivity.pLinearLayout_Head.getChildCount(); i++)
        {
            Button iTab = (Button)pActivity.pLinearLayout_Head.getChildAt(i);
            assertEquals(iTab == rTab ? Color.WHITE : Color.TRANSPARENT, ((ColorDrawable)iTab.getBackground()).getColor());
            assertEquals(iTab == rTab ? Color.BLACK : Color.WHITE, iTab.getCurrentTextColor());
        }
    }

    @Test
    public void startListsTheStorageRoot()
    {
        assertFalse(pActivity.getActionBar().isShowing());
        assertTrue(pActivity.pLinearLayout_Banner.getChildAt(0) instanceof AdView);
        assertShows("storage", pActivity.pButton_AllFiles);
        // Beta.txt comes before Delta and gamma.txt after Download, so the sort ignores case and
        // mixes folders with files.
        assertEquals(Arrays.asList("alpha", "Beta.txt", "Delta", "Download", "gamma.txt", "Movies", "Music"), listed());
        // getCreatedFromResId tells which resource made the icon: folder for folders, list for
        // files.
        assertEquals(R.drawable.folder, shadowOf(((ImageView)row("alpha").getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.list, shadowOf(((ImageView)row("Beta.txt").getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(Color.RED, nameColor("Delta"));
        assertFalse(box("Delta").isEnabled());
        assertTrue(box("Beta.txt").isEnabled());
    }

    @Test
    public void tabsListTheirFolders()
    {
        pActivity.pButton_Downloads.performClick();
        assertShows("Download", pActivity.pButton_Downloads);
        // The path line shows only the folder's own name, and Download holds just Sub.
        assertEquals(Arrays.asList("Sub"), listed());
        pActivity.pButton_Music.performClick();
        assertShows("Music", pActivity.pButton_Music);
        pActivity.pButton_Movies.performClick();
        assertShows("Movies", pActivity.pButton_Movies);
        pActivity.pButton_AllFiles.performClick();
        assertShows("storage", pActivity.pButton_AllFiles);
    }

    @Test
    public void tappingRowsOpensFoldersAndFlipsFiles()
    {
        // A file row flips its box on each tap, while a folder row opens the folder instead.
        row("Beta.txt").performClick();
        assertTrue(box("Beta.txt").isChecked());
        row("Beta.txt").performClick();
        assertFalse(box("Beta.txt").isChecked());

        row("Download").performClick();
        assertShows("Download", pActivity.pButton_Downloads);
        row("Sub").performClick();
        // A folder below Download keeps the Downloads tab lit.
        assertShows("Sub", pActivity.pButton_Downloads);
    }

    @Test
    public void upListsTheParent()
    {
        row("alpha").performClick();
        row("inner").performClick();
        // Up goes from inner to alpha, then to the storage root, where All Files lights again.
        pActivity.pButton_Up.performClick();
        assertEquals("alpha", pActivity.pTextView_Path.getText().toString());
        pActivity.pButton_Up.performClick();
        assertShows("storage", pActivity.pButton_AllFiles);
    }

    @Test
    public void withoutStorageAllFilesListsTheTopWhereUpDoesNothing()
    {
        // Storage now points at a folder that does not exist, so All Files falls back to the top
        // of the file system, shown as root, and Up has no parent to go to.
        ShadowEnvironment.setExternalStorageDirectory(new File(pStorage, "missing").toPath());
        pActivity.pButton_AllFiles.performClick();
        assertEquals("root", pActivity.pTextView_Path.getText().toString());
        pActivity.pButton_Up.performClick();
        assertEquals("root", pActivity.pTextView_Path.getText().toString());
        assertEquals(new File("/"), MainActivity.pCurrentPath);
    }

    @Test
    public void refreshShowsNewFilesWithoutHistory() throws Exception
    {
        // A file written after the listing shows only after Refresh.
        write("new.txt", "new");
        pActivity.pButton_Refresh.performClick();
        assertTrue(listed().contains("new.txt"));
        // Refresh adds no history entry.
        assertTrue(MainActivity.pHistory.empty());
    }

    @Test
    public void backWalksTheHistory()
    {
        row("Download").performClick();
        row("Sub").performClick();
        pActivity.pButton_Music.performClick();
        // Back pops Sub, then Download, then the root. Sub comes back with the Music tab still
        // lit, while Download and the root light their own tabs.
        pActivity.onBackPressed();
        assertShows("Sub", pActivity.pButton_Music);
        pActivity.onBackPressed();
        assertShows("Download", pActivity.pButton_Downloads);
        pActivity.onBackPressed();
        assertShows("storage", pActivity.pButton_AllFiles);
        // A fourth Back with empty history leaves the root as it is.
        pActivity.onBackPressed();
        assertShows("storage", pActivity.pButton_AllFiles);
        assertTrue(MainActivity.pHistory.empty());
    }

    @Test
    public void backDropsAFolderThatIsGone()
    {
        row("alpha").performClick();
        row("inner").performClick();
        pActivity.pButton_Music.performClick();
        // The folder is deleted bottom up, because File.delete fails on a folder that still holds
        // files.
        new File(pStorage, "alpha/inner/deep.txt").delete();
        new File(pStorage, "alpha/inner").delete();
        // The first Back drops the deleted inner and stays on Music; the second then reaches
        // alpha.
        pActivity.onBackPressed();
        assertShows("Music", pActivity.pButton_Music);
        pActivity.onBackPressed();
        assertEquals("alpha", pActivity.pTextView_Path.getText().toString());
    }

    @Test
    public void selectingColoursNamesAndFollowsSelectAll()
    {
        CheckBox iSelectAll = pActivity.pCheckBox_SelectAll;
        box("Beta.txt").performClick();
        // A ticked name turns #00994C and an unticked one black.
        assertEquals(Color.parseColor("#00994C"), nameColor("Beta.txt"));
        assertFalse(iSelectAll.isChecked());

        // Select All ticks once the six readable rows are ticked; Delta's disabled box is not
        // needed.
        for(String iName : new String[] { "alpha", "Download", "gamma.txt", "Movies", "Music" })
        {
            box(iName).performClick();
        }
        assertTrue(iSelectAll.isChecked());
        box("Beta.txt").performClick();
        assertEquals(Color.BLACK, nameColor("Beta.txt"));
        assertFalse(iSelectAll.isChecked());

        // Select All ticks every enabled box but leaves Delta; a second press unticks all, and the
        // selection is then empty.
        iSelectAll.performClick();
        assertTrue(box("Beta.txt").isChecked());
        assertFalse(box("Delta").isChecked());
        iSelectAll.performClick();
        assertFalse(box("gamma.txt").isChecked());
        assertTrue(pActivity.getSelectedFiles().isEmpty());
    }

    // Ticks the rows, presses Lock or Unlock and gives back the password dialog, or null when none opened.
    AlertDialog open(Button rButton, String... rNames)
    {
        for(String iName : rNames)
        {
            // setChecked ticks the box directly, without the tap a row would take.
            box(iName).setChecked(true);
        }
        rButton.performClick();
        // Idling lets the pending fragment transaction commit before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment's tag is the string resource id as decimal text: R.string.lock for
        // Lock, R.string.unlock otherwise.
        DialogFragment iFragment = (DialogFragment)pActivity.getFragmentManager().findFragmentByTag(String.valueOf(rButton == pActivity.pButton_Lock ? R.string.lock : R.string.unlock));
        return iFragment == null ? null : (AlertDialog)iFragment.getDialog();
    }

    void answer(AlertDialog rDialog, String rPassword, String rConfirm, int rButton)
    {
        ((EditText)rDialog.findViewById(R.id.password)).setText(rPassword);
        ((EditText)rDialog.findViewById(R.id.confirm_password)).setText(rConfirm);
        rDialog.getButton(rButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the background work end and the main looper hand on its callbacks, which close the wait box.
    void finishWork() throws Exception
    {
        // Up to 3000 rounds of 10 ms, about 30 s. Sleeping lets the background thread work, and
        // idling hands its results to the UI thread.
        for(int i = 0; i < 3000 && pActivity.pWaitMessagebox.isShowing(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A wait box that never closes fails the test instead of letting it pass.
        assertFalse(pActivity.pWaitMessagebox.isShowing());
    }

    void run(AlertDialog rDialog, String rPassword) throws Exception
    {
        answer(rDialog, rPassword, rPassword, AlertDialog.BUTTON_POSITIVE);
        finishWork();
    }

    void assertBox(boolean rIsError, String rMessage)
    {
        AlertDialog iBox = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(iBox.isShowing());
        assertEquals(rMessage, shadowOf(iBox).getMessage().toString());
        // Success titles are #006600 and error titles red.
        assertEquals(rIsError ? Color.RED : Color.parseColor("#006600"), ((TextView)shadowOf(iBox).getCustomTitleView()).getCurrentTextColor());
    }

    @Test
    public void lockLocksTheSelectedFilesAndFolders() throws Exception
    {
        // With nothing ticked, Lock opens no dialog.
        assertNull(open(pActivity.pButton_Lock));

        AlertDialog iDialog = open(pActivity.pButton_Lock, "Beta.txt", "gamma.txt", "alpha");
        // The Lock dialog shows the confirm field, and Unlock hides it.
        assertEquals(View.VISIBLE, iDialog.findViewById(R.id.confirm_password).getVisibility());
        assertEquals("Lock", iDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", iDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        answer(iDialog, "secret", "secret", AlertDialog.BUTTON_POSITIVE);
        // The wait box is up right after confirming, before the work ends.
        assertEquals(pActivity.getString(R.string.working_title), ((TextView)shadowOf(pActivity.pWaitMessagebox).getCustomTitleView()).getText().toString());
        finishWork();
        assertBox(false, pActivity.getString(R.string.file_locked));
        // Salt, IV and GCM tag come with the cipher text.
        assertEquals(4 + 44, read("Beta.txt").length);
        // 44 is 16 salt + 12 IV + 16 tag bytes; GCM adds no padding, so Beta's 4 bytes give 48 and
        // gamma's 5 give 49.
        assertEquals(5 + 44, read("gamma.txt").length);
        // The file inside the ticked folder alpha is locked too.
        assertFalse(new String(read("alpha/inner/deep.txt")).contains("deep"));
        // The ticks are cleared once the work ends.
        assertFalse(box("Beta.txt").isChecked());
    }

    @Test
    public void lockWithAnotherConfirmChangesNothing() throws Exception
    {
        // Passwords that don't match give an error box, and no file is touched.
        answer(open(pActivity.pButton_Lock, "Beta.txt"), "secret", "Secret", AlertDialog.BUTTON_POSITIVE);
        assertBox(true, "Passwords don't match.");
        assertArrayEquals("beta".getBytes(), read("Beta.txt"));
    }

    @Test
    public void unlockGivesBackTheFilesOnlyForTheRightPassword() throws Exception
    {
        run(open(pActivity.pButton_Lock, "Beta.txt", "alpha"), "secret");
        byte[] iLocked = read("Beta.txt");
        byte[] iLockedDeep = read("alpha/inner/deep.txt");

        AlertDialog iDialog = open(pActivity.pButton_Unlock, "Beta.txt", "alpha");
        assertEquals(View.GONE, iDialog.findViewById(R.id.confirm_password).getVisibility());
        assertEquals("Unlock", iDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A wrong password fails the tag check on each file, so both stay byte for byte as locked.
        run(iDialog, "wrong");
        assertBox(true, pActivity.getString(R.string.file_unlock_fail));
        assertArrayEquals(iLocked, read("Beta.txt"));
        assertArrayEquals(iLockedDeep, read("alpha/inner/deep.txt"));

        run(open(pActivity.pButton_Unlock, "Beta.txt", "alpha"), "secret");
        assertBox(false, pActivity.getString(R.string.file_unlocked));
        // The right password gives back the original bytes, also for the file inside the folder.
        assertArrayEquals("beta".getBytes(), read("Beta.txt"));
        assertArrayEquals("deep".getBytes(), read("alpha/inner/deep.txt"));
    }

    @Test
    public void unlockFailsOnAFileThatIsNotLockedAndTakesAnEmptyPassword() throws Exception
    {
        run(open(pActivity.pButton_Lock, "Beta.txt"), "");
        // An empty password locks and unlocks Beta. gamma.txt, never locked, has only 5 bytes,
        // fewer than the 16 salt bytes read first, so it fails, the box reports failure and gamma
        // stays as it was.
        run(open(pActivity.pButton_Unlock, "Beta.txt", "gamma.txt"), "");
        assertBox(true, pActivity.getString(R.string.file_unlock_fail));
        assertArrayEquals("beta".getBytes(), read("Beta.txt"));
        assertArrayEquals("gamma".getBytes(), read("gamma.txt"));
    }

    @Test
    public void cancelClosesEitherDialogAndChangesNothing() throws Exception
    {
        // Cancel is tried on both dialogs in turn.
        for(Button iButton : new Button[] { pActivity.pButton_Lock, pActivity.pButton_Unlock })
        {
            AlertDialog iDialog = open(iButton, "Beta.txt");
            answer(iDialog, "secret", "secret", AlertDialog.BUTTON_NEGATIVE);
            assertFalse(iDialog.isShowing());
        }
        // No wait box was ever made, so no work started.
        assertNull(pActivity.pWaitMessagebox);
        assertArrayEquals("beta".getBytes(), read("Beta.txt"));
    }
}
