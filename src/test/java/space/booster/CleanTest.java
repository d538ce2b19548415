/*
 * Robolectric tests of the clean screen and the per-app cache list. Setup installs three packages
 * and writes 3,500 bytes of cache files for two of them: Alpha holds 1,000 + 500 and Beta 2,000,
 * while Gamma gets none. Most tests open MainActivity on the clean screen and wait on the shared
 * CleanerService's getCacheSize while its scan runs in the background. They then press clean and
 * wait for the result toast. Other tests cover a recreated activity, a file that cannot be
 * deleted, an empty scan, refused storage permissions and the apps list.
 */
package space.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import space.booster.services.CleanerService;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.fragments.FragmentClean;
import space.booster.utils.Consts;

@RunWith(RobolectricTestRunner.class)
public class CleanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CleanerService service;
    /**
     * Kept so tests can check that the file was deleted, or put a folder in its place.
     */
    private File alphaFile;

    @Before
    public void setUp() throws IOException {
        service = AppHost.wireService();
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        install("com.example.gamma", "Gamma");
        // A phone with 4 GB of storage, which the clean screen's circle measures against.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        alphaFile = write("com.example.alpha", "a.tmp", 1000);
        write("com.example.alpha", "sub/b.tmp", 500);
        write("com.example.beta", "c.tmp", 2000);
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File write(String packageName, String name, int size) throws IOException {
        // The files go under Android/data/<package>/cache on external storage. The name may
        // include subfolders, as in sub/b.tmp.
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache/" + name);
        // mkdirs creates the cache folder and any subfolder the name includes. The file is then
        // filled with size zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Passing false leaves the storage permissions ungranted.
     */
    private MainActivity openClean(boolean granted) {
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("notif", "clean")).setup().get();
    }

    private static String total(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_total_cache)).getText().toString();
    }

    @Test
    public void cleanDeletesTheScannedCacheAndRescans() {
        MainActivity activity = openClean(true);
        // 3,500 = 1,000 + 500 + 2,000, so every setup file counts, including the one in a
        // subfolder.
        AppHost.waitFor(() -> service.getCacheSize() == 3500);
        // The total is shown in decimal units, so 3,500 bytes reads as 3.5 kB.
        assertEquals("3.5 kB", total(activity));
        // Each of the three category totals must show something other than 0 B.
        for (int id : new int[]{R.id.tv_apps_cache, R.id.tv_system_cache, R.id.tv_residual_cache})
            assertNotEquals("0 B", ((TextView) activity.findViewById(id)).getText().toString());

        AppHost.click(activity.findViewById(R.id.btn_clean));
        // Cleaning runs off the main thread, so waitFor keeps running the looper until the toast
        // appears.
        AppHost.waitFor(() -> "Cleaned".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alphaFile.exists());
        // After cleaning, the rescan brings the total back to 0 B.
        assertEquals("0 B", total(activity));
    }

    @Test
    public void afterARotationTheCleanDialogShowsOverTheNewActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("notif", "clean")).setup();
        AppHost.waitFor(() -> service.getCacheSize() == 3500);
        // recreate destroys the activity and builds a new one, as a rotation does, after the scan
        // result is already held by the service.
        MainActivity activity = controller.recreate().get();
        AppHost.idle(100);

        AppHost.click(activity.findViewById(R.id.btn_clean));
        AppHost.waitFor(() -> "Cleaned".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog's context must wrap the new activity, not the destroyed one. AlertDialog
        // wraps its context, so the base context is compared.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void cleanReportsAFileThatCannotBeDeleted() throws IOException {
        MainActivity activity = openClean(true);
        AppHost.waitFor(() -> service.getCacheSize() == 3500);
        // A folder with content now stands where the scanned file was.
        alphaFile.delete();
        // File.delete cannot remove a folder that still has content, so cleaning the scanned path
        // fails.
        write("com.example.alpha", "a.tmp/inner.tmp", 10);

        AppHost.click(activity.findViewById(R.id.btn_clean));
        // The failure shows as the Could not clean toast instead of Cleaned.
        AppHost.waitFor(() -> "Could not clean".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cleanDoesNothingBeforeAScanFoundACache() {
        // All three setup files are removed, so the scan finds no cache.
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.alpha/cache/sub/b.tmp").delete();
        alphaFile.delete();
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.beta/cache/c.tmp").delete();
        MainActivity activity = openClean(true);
        // settle is used instead of waitFor because nothing observable is awaited; it only gives
        // the scan time to end.
        AppHost.settle();

        AppHost.click(activity.findViewById(R.id.btn_clean));
        AppHost.settle();
        // No toast appears at all, so the clean button did nothing.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("0 B", total(activity));
    }

    @Test
    public void refusedStoragePermissionsBringTheRationaleAndNoScan() {
        MainActivity activity = openClean(false);
        FragmentClean fragment = (FragmentClean) activity.getSupportFragmentManager().findFragmentByTag("FragmentClean");
        // The result is fed straight to the fragment, as if the user refused every permission in
        // PERMISSIONS_STORAGE.
        fragment.onRequestPermissionsResult(FragmentClean.REQUEST_STORAGE, FragmentClean.PERMISSIONS_STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHost.settle();

        // The latest dialog, which is the permission rationale, must be showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No scan ran, so the service's cache size stays 0.
        assertEquals(0, service.getCacheSize());
    }

    @Test
    public void appsListShowsEachAppWithACacheAndItsSize() {
        // No storage permission is granted before the apps list is opened.
        MainActivity activity = openClean(false);
        activity.setFragment(Consts.FRAG.FRAGMENT_APPS_LIST_CLEAN, 0);
        AppHost.idle(100);
        ListView list = activity.findViewById(R.id.list);
        // Gamma has no cache files, so only Alpha and Beta are listed, making two rows.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        String rows = list.getAdapter().getItem(0) + "|" + list.getAdapter().getItem(1);
        // Rows are matched by their string form: label, two spaces, then size. Alpha's 1,000 + 500
        // bytes give 1.5 kB and Beta's 2,000 give 2.0 kB; row order is not checked.
        assertTrue(rows, rows.contains("Alpha  1.5 kB") && rows.contains("Beta  2.0 kB"));
    }
}
