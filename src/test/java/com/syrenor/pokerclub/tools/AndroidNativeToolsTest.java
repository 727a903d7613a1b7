/*
 * Tests AndroidNativeTools under Robolectric, with one fresh activity as Unity's current activity
 * and one shared tools object. The asset tests expect data/one.txt holding "one\n" and
 * data/sub/two.txt holding "two\n" in the test assets. The notch and network tests use
 * UnityHostExample's helpers to set the device's state. The crypto tests encrypt with AES/CBC
 * under KEY and IV, then check what the plug-in writes back.
 */
package com.syrenor.pokerclub.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.syrenor.pokerclub.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeToolsTest {

    /**
     * Both keys are 16 bytes long, which makes them AES-128 keys; WRONG_KEY has the right length,
     * so only the decryption itself can fail.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] WRONG_KEY = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
    /**
     * Exactly 16 bytes, the AES block size that CBC requires of an IV.
     */
    private static final byte[] IV = "an iv of 16 byte".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private final AndroidNativeTools tools = new AndroidNativeTools();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Whether this process still holds the file open, by its entries in /proc/self/fd. */
    private static boolean isOpen(File file) throws Exception {
        // Depends on Linux's /proc. Each entry under /proc/self/fd is a link to a file this
        // process holds open, and isSameFile follows that link.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close between the listing and this check, the directory
                    // stream's own included; that IOException is swallowed and the entry skipped.
                    if (Files.isSameFile(fd, file.toPath())) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    private static byte[] encrypt(String text) throws Exception {
        // Uses the same cipher, key and IV that the tests later hand to the plug-in's decrypt
        // calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private boolean statusBarHidden() {
        // Runs anything posted to the main thread before the visibility flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void initNeedsUnitysCurrentActivity() {
        // Init fails while UnityPlayer.currentActivity is null and succeeds once it is set.
        UnityPlayer.currentActivity = null;
        assertFalse(tools.Init());
        UnityPlayer.currentActivity = activity;
        assertTrue(tools.Init());
    }

    @Test
    public void copiesToTheClipboardAtOnceOrOnTheMainThread() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // copyToClipboard sets the clip at once, while CopyTextToClipboard's text shows up only
        // after the main looper has run.
        assertTrue(tools.copyToClipboard(activity, "now"));
        assertEquals("now", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tools.CopyTextToClipboard("later");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("later", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutACutoutThereIsNoNotchNoStatusBarChangeAndNoOffset() {
        // Robolectric's window has no cutout by default, so there is no notch, setStatusBar hides
        // nothing, and the offset is 0.
        assertFalse(tools.hasNotchInScreen(activity));
        tools.setStatusBar(activity, true);
        assertFalse(statusBarHidden());
        assertEquals(0, tools.getOffsetSafeArea(activity));
    }

    @Test
    public void aCutoutGivesTheNotchTheStatusBarAndTheOffset() {
        // The cutout is applied again before each check because a relayout drops it, as
        // UnityHostExample also does after every line.
        UnityHostExample.notch(activity, Insets.of(30, 80, 0, 0));
        assertTrue(tools.hasNotchInScreen(activity));
        tools.setStatusBar(activity, true);
        assertTrue(statusBarHidden());
        UnityHostExample.notch(activity, Insets.of(30, 80, 0, 0));
        tools.setStatusBar(activity, false);
        assertFalse(statusBarHidden());
        UnityHostExample.notch(activity, Insets.of(30, 80, 0, 0));
        // In portrait the offset is the top safe inset: 80 out of Insets(30, 80, 0, 0).
        assertEquals(80, tools.getOffsetSafeArea(activity));

        // The qualifier only applies to activities built afterwards, so a new one is made; in
        // landscape the offset becomes the left inset, 30.
        RuntimeEnvironment.setQualifiers("+land");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        UnityHostExample.notch(activity, Insets.of(30, 80, 0, 0));
        assertEquals(30, tools.getOffsetSafeArea(activity));
    }

    @Test
    public void belowApi28TheMakerTells() {
        // Dropping SDK_INT below 28 skips the cutout check and sends hasNotchInScreen down the
        // manufacturer branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ShadowBuild.setManufacturer("OPPO");
        assertFalse(tools.hasNotchInScreen(activity));
        // An OPPO that declares this feature has a notch, and its offset is the status bar height.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(tools.hasNotchInScreen(activity));
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        assertEquals(statusBar, tools.getOffsetSafeArea(activity));

        // An unknown maker takes none of the branches, so the answers are false and 0.
        ShadowBuild.setManufacturer("Acme");
        assertFalse(tools.hasNotchInScreen(activity));
        assertEquals(0, tools.getOffsetSafeArea(activity));
    }

    @Test
    public void tellsWhetherAnAssetExists() {
        // Paths are relative to the assets root; FileExist also finds a file in a nested folder.
        assertTrue(tools.checkAssetsFileExist(activity, "data/one.txt"));
        assertFalse(tools.checkAssetsFileExist(activity, "data/none.txt"));
        assertTrue(tools.FileExist("data/sub/two.txt"));
        assertFalse(tools.FileExist("none.txt"));
    }

    @Test
    public void copiesAnAssetIntoANewFolderAndOverAnExistingFile() throws Exception {
        // None of the parent folders exist yet, so the copy must create them.
        File dst = new File(tmp.getRoot(), "new/folder/one.txt");
        tools.copyAssetsFile(activity, "data/one.txt", dst.getPath());
        assertEquals("one\n", read(dst));
        // The longer old text must be fully replaced, so the file is truncated and holds exactly
        // "one\n".
        Files.write(dst.toPath(), "an older and longer text".getBytes(StandardCharsets.UTF_8));
        tools.CopyAFile("data/one.txt", dst.getPath());
        assertEquals("one\n", read(dst));

        File none = new File(tmp.getRoot(), "none.txt");
        // Copying a missing asset, by either method, must not create the target file.
        tools.copyAssetsFile(activity, "data/none.txt", none.getPath());
        tools.CopyAFile("data/none.txt", none.getPath());
        assertFalse(none.exists());
    }

    @Test
    public void copiesAnAssetTreeWithASubFolder() throws Exception {
        // The copy must recurse into the folder "sub" as well as copy the top-level files.
        tools.CopyAssets("data", tmp.getRoot() + "/tree");
        assertEquals("one\n", read(new File(tmp.getRoot(), "tree/one.txt")));
        assertEquals("two\n", read(new File(tmp.getRoot(), "tree/sub/two.txt")));
    }

    @Test
    public void decryptsAnAsset() throws Exception {
        // The encrypted file is packed under assets/ in a zip, the way an APK holds assets, and
        // added as an extra asset path.
        File apk = tmp.newFile("secret.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/secret.bin"));
            zip.write(encrypt("a secret text"));
        }
        activity.getAssets().addAssetPath(apk.getPath());
        File dst = new File(tmp.getRoot(), "out/secret.txt");
        tools.CopyAndDecryptFile("secret.bin", dst.getPath(), KEY, IV);
        assertEquals("a secret text", read(dst));
        // With the wrong key the test checks only that the output file is no longer held open
        // afterwards; it does not check the file's content.
        tools.CopyAndDecryptFile("secret.bin", dst.getPath(), WRONG_KEY, IV);
        assertFalse(isOpen(dst));
    }

    @Test
    public void decryptsAFileAndWritesNothingWithoutOne() throws Exception {
        File src = tmp.newFile("secret.bin");
        Files.write(src.toPath(), encrypt("a secret text"));
        File dst = new File(tmp.getRoot(), "secret.txt");
        tools.DecryptAndWriteFile(src.getPath(), dst.getPath(), KEY, IV);
        assertEquals("a secret text", read(dst));
        // The wrong key is run only to show the call returns without throwing; no assertion
        // follows it.
        tools.DecryptAndWriteFile(src.getPath(), dst.getPath(), WRONG_KEY, IV);

        File none = new File(tmp.getRoot(), "none.txt");
        // A missing source must leave no output file behind.
        tools.DecryptAndWriteFile(new File(tmp.getRoot(), "missing.bin").getPath(), none.getPath(), KEY, IV);
        assertFalse(none.exists());
    }

    @Test
    public void netStateIsWifiMobileOrNone() {
        // The codes are 2 for mobile (Robolectric's default), 1 for Wi-Fi and 3 for no network.
        assertEquals(2, tools.getNetState(activity));
        UnityHostExample.network(activity, "wifi");
        assertEquals(1, tools.getNetState(activity));
        UnityHostExample.network(activity, "none");
        assertEquals(3, tools.getNetState(activity));
    }

    @Test
    public void freeDiskSpaceInWholeMegabytes() {
        // The arguments are total, free and available blocks at 256 blocks per megabyte. 5120 ×
        // 256 + 255 available blocks give 5120, because the 255 extra blocks fall short of a whole
        // megabyte. The 1,500,000 free blocks would give 5859, so the result comes from available
        // blocks, rounded down.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_500_000, 5120 * 256 + 255);
        assertEquals(5120, tools.getFreeDiskSpace());
    }
}
