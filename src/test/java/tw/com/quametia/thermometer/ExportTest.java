/*
 * Drives the export dialog of a connected main screen with one known reading logged, then opens
 * the written .xls with jxl to check its sheet. Share writes the file, clears the log and opens a
 * chooser whose stream is a content URI from the app's provider; Export to folder asks before
 * using the saved folder, or opens a directory chooser whose pick becomes the new default. File
 * names carry the unit and a four-digit counter.
 */
package tw.com.quametia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;
import tw.com.quametia.thermometer.database.LogList;
import tw.com.quametia.thermometer.database.UserConfig;

public class ExportTest extends AppTestBase {
    /**
     * The default export folder, named by the prompt while no export path is saved.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    /** Waits for the share job's own result, the chooser it starts, and returns it. */
    private static Intent waitForChooser(MainActivity main) throws InterruptedException {
        // The one-slot array lets the lambda hand the intent back; each poll consumes one started
        // activity, so other starts are skipped until the chooser appears.
        Intent[] started = new Intent[1];
        waitFor("the share chooser", () -> {
            started[0] = shadowOf(main).getNextStartedActivity();
            return started[0] != null && Intent.ACTION_CHOOSER.equals(started[0].getAction());
        });
        return started[0];
    }

    /** A connected main screen with one reading logged, its export dialog's entry chosen. */
    private MainActivity exportEntry(String entry) {
        MainActivity main = launchConnected();
        send(KNOWN);
        main.findViewById(R.id.exportButtonImageButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the entry by its text, so the test does not depend on the list order.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).equals(entry)) {
                shadowOf(dialog.getListView()).performItemClick(i);
            }
        }
        return main;
    }

    private static void assertSheet(File file, String name, String header, String value) throws Exception {
        // Row 0 holds the headers and row 1 the only reading; exactly two rows prove that one
        // reading was exported, with humidity 40 shown as 40.00.
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals(name, sheet.getName());
        assertEquals("Time", sheet.getCell(0, 0).getContents());
        assertEquals("Humidity (%)", sheet.getCell(1, 0).getContents());
        assertEquals(header, sheet.getCell(2, 0).getContents());
        assertEquals(2, sheet.getRows());
        assertTrue(sheet.getCell(0, 1).getContents().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("40.00", sheet.getCell(1, 1).getContents());
        assertEquals(value, sheet.getCell(2, 1).getContents());
    }

    @Test
    public void shareWritesTheSheetClearsTheLogAndOpensTheChooser() throws Exception {
        // The DEW type makes the third column the dew point, 10 °C in KNOWN, and names the sheet
        // °C_DEW.
        UserConfig.setType(app, "DEW");
        MainActivity main = exportEntry("Share");
        File file = new File(downloads, "Thermometer_\u00b0C_0001.xls");
        Intent chooser = waitForChooser(main);

        // The wait dialog is still the latest one, showing its exporting message.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals("Exporting\u2026", ((TextView) wait.findViewById(R.id.waitMessageTextView)).getText().toString());
        assertSheet(file, "\u00b0C_DEW", "DEW", "10.00");
        assertEquals(0, LogList.getLog(app, MAC).size());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("tw.com.quametia.thermometer.provider", uri.getAuthority());
        // The file was written to Downloads, yet the URI points into the package folder under the
        // provider's external root, where the shared copy lives.
        assertEquals("/external/" + app.getPackageName() + "/Thermometer_\u00b0C_0001.xls", uri.getPath());

        // The counter in the file name grows with each export; a folder outside the provider's
        // paths is shared through the copy too.
        File outside = app.getFilesDir();
        UserConfig.setExportPath(app, outside.getAbsolutePath());
        main.findViewById(R.id.exportButtonImageButton).performClick();
        // Item 0 is the Share entry, as the chooser that follows shows.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Uri second = waitForChooser(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(second.getPath().endsWith("/Thermometer_\u00b0C_0002.xls"));
        // The file itself lands in the newly saved folder; only the shared URI points at the copy.
        assertTrue(new File(outside, "Thermometer_\u00b0C_0002.xls").exists());
    }

    @Test
    public void exportToTheSavedFolderAfterConfirming() throws Exception {
        MainActivity main = exportEntry("Export to folder");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export to " + downloads.getAbsolutePath() + "?", shadowOf(prompt).getMessage().toString());
        // Confirming uses the saved folder; the export runs on a worker thread, so the toast is
        // awaited.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the success toast", () -> "Export Success".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Export Success", ShadowToast.getTextOfLatestToast());
        // The default type °C/°F puts the 20 °C temperature in the third column.
        assertSheet(new File(downloads, "Thermometer_\u00b0C_0001.xls"), "\u00b0C_CF", "\u00b0C/\u00b0F", "20.00");
    }

    @Test
    public void otherFolderFromTheChooserGetsTheFileAndBecomesTheDefault() throws Exception {
        MainActivity main = exportEntry("Export to folder");
        // Declining the saved folder opens the directory chooser for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());

        File folder = new File(Environment.getExternalStorageDirectory(), "Reports");
        folder.mkdirs();
        // The answer carries result code 1 and the folder in selected_dir, which is what
        // MainActivity reads from the chooser.
        shadowOf(main).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", folder.getAbsolutePath()));
        File file = new File(folder, "Thermometer_\u00b0C_0001.xls");
        waitFor("the success toast", () -> "Export Success".equals(ShadowToast.getTextOfLatestToast()));
        assertSheet(file, "\u00b0C_CF", "\u00b0C/\u00b0F", "20.00");
        // A successful pick is saved as the export path for later exports.
        assertEquals(folder.getAbsolutePath(), UserConfig.getExportPath(app));

        // A folder that cannot be written shows the failure.
        shadowOf(main).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", folder + "/missing"));
        // The same chooser is answered again with a folder that does not exist, so writing there
        // fails.
        String failed = app.getString(R.string.export_failed);
        waitFor("the failure alert", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The app's wait dialog, held in its alertDialog field, is dismissed after the failure as
        // well.
        assertFalse(ReflectionHelpers.<Dialog>getField(main, "alertDialog").isShowing());
    }
}
