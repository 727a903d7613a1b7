/*
 * Native helpers called from Unity: clipboard writes, status-bar and notch queries, network type,
 * free disk space, and copying files out of the APK assets, with optional AES-CBC decryption. The
 * instance keeps the current Unity activity in mActivity, filled either by Init or lazily by each
 * method that needs it, so those methods do not require a prior Init call; methods that take a
 * Context or Activity use that argument instead. Copy methods remove an existing target, create
 * missing parent folders and then stream the data in chunks. Errors are logged, not thrown, so the
 * void methods return normally even when a copy fails. Notch checks are passed on to the
 * DolePokervideoDeviceInfo singleton.
 */
package com.syrenor.pokerclub.tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidNativeTools {

    private final static String TAG = "AndroidNativeTools";

    /**
     * Holds the current Unity activity from its first use on; it is only filled while null, so it
     * keeps the first activity it saw.
     */
    private Activity mActivity = null;
    private Context con = null;
    /**
     * Returns false, leaving con unset, when Unity has no current activity yet, and true
     * otherwise.
     */
    public boolean Init()
    {
        if(mActivity == null)
        {
            mActivity = UnityPlayer.currentActivity;
        }
        if (mActivity == null)
        {
            Log.d("Unity", "mActivity == null");
            return false;
        }
        con = mActivity.getBaseContext();
        return true;
    }

    /**
     * Static and shared by all instances; CopyTextToClipboard assigns it on the main thread on
     * each call.
     */
    public static ClipboardManager clipboard;//获取剪切板管理器
    /**
     * @param context 上下文
     * @param txts 需要复制的文字
     * @return 是否复制成功
     */
    public boolean copyToClipboard( Context context,  String txts) {
        // Returns true even when the clipboard service is missing and nothing was copied; it
        // returns false only when an exception is thrown.
        try {
            //获取剪切板管理器
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            //设置内容到剪切板
            if (clipboardManager != null) {
                clipboardManager.setText(txts);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setStatusBar(final Activity activity, final boolean hidden){
        DolePokervideoDeviceInfo dolePokervideoDeviceInfo = DolePokervideoDeviceInfo.getInstance();
        // Devices without a notch, as reported by DolePokervideoDeviceInfo, are left untouched; on
        // other devices the flags are changed on the UI thread, because views may only be touched
        // there.
        boolean has = dolePokervideoDeviceInfo.hasNotchInScreen(activity);
        if (!has){
            Log.w(TAG, "Current device is not NotchInScreen, Not support set status bar.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hidden) {
                    // Setting FULLSCREEN replaces the visibility flags and hides the status bar,
                    // while VISIBLE clears all flags and shows it again.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
    }

    public boolean hasNotchInScreen(final Activity activity) {
        return DolePokervideoDeviceInfo.getInstance().hasNotchInScreen(activity);
    }

    /**
     * Tests existence by opening and closing the asset, so any IOException, not only a missing
     * file, yields false.
     */
    public boolean checkAssetsFileExist(Context context, String assetsFile) {
        boolean iExist = true;
        try {
            InputStream inputStream = context.getResources().getAssets().open(assetsFile);
            inputStream.close();
        } catch (IOException e) {
            Log.w(TAG, String.format(Locale.ENGLISH, "Not find %s on assets directory !",assetsFile));
            iExist = false;
        }
        return iExist;
    }

    public void copyAssetsFile(Context context, String assetsFile, String dstFile) {
        File dstPath = new File(dstFile);
        // The existing target is deleted first and missing parent folders are then created, so
        // that FileOutputStream can open the path.
        if (dstPath.exists()) {
            dstPath.delete();
        }
        File dstDir = dstPath.getParentFile();
        if (dstDir != null && !dstDir.exists()) {
            dstDir.mkdirs();
        }
        copyFileExec(context, assetsFile, dstFile);
    }

    private void copyFileExec(Context context, String assetsFile, String dstFile) {
        try (InputStream inStream = context.getResources().getAssets().open(assetsFile);
             OutputStream outputStream = new FileOutputStream(dstFile)) {
            // 4 * 256 * 1024 = 1048576 bytes, a 1 MiB buffer; the loop writes each chunk until
            // read reports the end of the stream.
            byte []buffer = new byte[4 * 256 * 1024];
            int readLen = 0;
            while((readLen = inStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0 , readLen);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile, 3 for neither, and -1 when there is no connectivity
     * service. Wi-Fi is checked first, so a device connected to both reports 1, and CONNECTING
     * counts the same as connected.
     */
    public  int getNetState(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return -1;
        NetworkInfo netWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWorkInfo != null) {
            NetworkInfo.State wifiState = netWorkInfo.getState();
            if (wifiState == NetworkInfo.State.CONNECTED
                    || wifiState == NetworkInfo.State.CONNECTING) {
                return 1; // WIFI
            }
        }

        netWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netWorkInfo != null) {
            NetworkInfo.State mobileState = netWorkInfo.getState();
            if (mobileState == NetworkInfo.State.CONNECTED
                    || mobileState == NetworkInfo.State.CONNECTING) {
                return 2; // mobile
            }
        }
        return 3;  // no net work 
    }

    /**
     * On Android P and later the offset is the cutout's top inset in pixels in portrait, or its
     * left inset otherwise, and 0 when there is no cutout. Older versions ask
     * DolePokervideoDeviceInfo according to the manufacturer name, compared without case; any
     * other manufacturer gets 0.
     */
    public int getOffsetSafeArea(Activity activity) {
        int offset = 0;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            // getRootWindowInsets is null until the decor view is attached, so this method must be
            // called after the window is shown.
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            Log.d(TAG, "Check hasNotchInScreen displayCutout=" + displayCutout);
            if (displayCutout != null) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 竖屏取顶部安全区域
                    offset = displayCutout.getSafeInsetTop();
                } else {
                    // 左边刘海区域的位置信息
                    offset = displayCutout.getSafeInsetLeft();
                }
            }
        }else{
            String oem = Build.MANUFACTURER;
            if (oem.equalsIgnoreCase("HUAWEI")) {
                offset = DolePokervideoDeviceInfo.getInstance().getNotchHwHeight(activity);
            } else if (oem.equalsIgnoreCase("xiaomi")) {
                offset = DolePokervideoDeviceInfo.getInstance().getNotchXiaoMiHeight(activity);
            } else if (oem.equalsIgnoreCase("oppo")) {
                offset = DolePokervideoDeviceInfo.getInstance().getNotchOPPOHeight(activity);
            } else if (oem.equalsIgnoreCase("vivo")) {
                offset = DolePokervideoDeviceInfo.getInstance().getNotchOPPOHeight(activity);
            }
        }
        return offset;
    }

    public long getFreeDiskSpace() {
        try {
            final File file = Environment.getDataDirectory();
            final StatFs statFs = new StatFs(file.getPath());
            // Dividing by 1048576 gives whole mebibytes, rounded down: 1572864000 available bytes
            // gives 1500. If the query fails, 1024 is returned instead.
            return statFs.getAvailableBytes() / 1048576L;
        } catch (Throwable e) {
            Log.w(TAG, "Acquire disk space failed !");
        }
        return 1024;
    }

    /**
     * Same test as checkAssetsFileExist, but run against the cached Unity activity's assets.
     */
    public boolean FileExist(String fileName)
    {
        if( mActivity == null )
        {
            mActivity = UnityPlayer.currentActivity;
        }
        try {
            InputStream inputStream = mActivity.getResources().getAssets().open(fileName);
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Same steps as copyAssetsFile but using mActivity; getParentFile must not be null here, so
     * strDstFile needs a directory part.
     */
    public void CopyAFile(String strSource, String strDstFile)
    {
        if( mActivity == null )
        {
            mActivity = UnityPlayer.currentActivity;
        }
        File path = new File(strDstFile);
        if( path.exists() )
        {
            path.delete();
        }
        File parentPath = path.getParentFile();
        if(!parentPath.exists())
        {
            parentPath.mkdirs();
        }
        CopyFile(strSource, strDstFile);
    }

    /**
     * A chunked 1 MiB copy like copyFileExec; failures are logged under the tag "cm".
     */
    private void CopyFile(String strSource, String strDstFile)
    {
        if( mActivity == null )
        {
            mActivity = UnityPlayer.currentActivity;
        }
        try(InputStream myInput = mActivity.getResources().getAssets().open(strSource);
            OutputStream myOutput = new FileOutputStream(strDstFile)){
            byte []buffer = new byte[4 * 256 * 1024];
            int length = 0;
            while((length=myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0 , length);
            }
        }catch(Exception e) {
            Log.d("cm", e.toString());
        }
    }
    
    /**
     * Reads an asset, decrypts it with AES/CBC/PKCS5Padding using the given key and iv, and writes
     * the plaintext to strDstFile. The key length selects AES-128, 192 or 256 (16, 24 or 32
     * bytes), and iv must be 16 bytes.
     */
    public void CopyAndDecryptFile(String strSource, String strDstFile, byte[] key, byte[] iv)
    {
        if( mActivity == null )
        {
            mActivity = UnityPlayer.currentActivity;
        }
        // 处理目标文件路径
        File path = new File(strDstFile);
        if (path.exists())
        {
            path.delete();
        }
        File parentPath = path.getParentFile();
        if (!parentPath.exists())
        {
            parentPath.mkdirs();
        }
    
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
    
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    
            try (InputStream fis = mActivity.getResources().getAssets().open(strSource);
                 OutputStream fos = new FileOutputStream(new File(strDstFile))) {
                byte[] buffer = new byte[4 * 256 * 1024]; // 1MB
                int length;
                while ((length = fis.read(buffer)) != -1)
                {
                    // update can return fewer bytes than were read, or null, because with padding
                    // the last block is held back until doFinal.
                    byte[] decryptedBytes = cipher.update(buffer, 0, length);
                    if (decryptedBytes != null)
                    {
                        fos.write(decryptedBytes);
                    }
                }
    
                // doFinal() 处理最后一块不足块大小的数据
                byte[] finalDecryptedBytes = cipher.doFinal();
                // doFinal removes the padding and throws on a wrong key or damaged data; the
                // exception is logged, and the target keeps whatever was already written.
                if (finalDecryptedBytes != null)
                {
                    fos.write(finalDecryptedBytes);
                }
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "Error decrypting file: " + e.getMessage());
        }
    }
    
    /**
     * Like CopyAndDecryptFile, but it reads a file path instead of an asset and uses a 4 KB
     * buffer. It neither deletes the target nor creates its folder; FileOutputStream truncates an
     * existing target.
     */
    public void DecryptAndWriteFile(String strSource, String strDstFile, byte[] key, byte[] iv) {
        File sourceFile = new File(strSource);
        File dstFile = new File(strDstFile);

        if (sourceFile.exists())
        {
            try
            {
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
  
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    
                try (InputStream fis = new FileInputStream(sourceFile); OutputStream fos = new FileOutputStream(dstFile))
                    {
                    byte[] buffer = new byte[4096]; // 4KB
                    int length;
                    while ((length = fis.read(buffer)) != -1)
                    {
                        byte[] decryptedBytes = cipher.update(buffer, 0, length);
                        if (decryptedBytes != null)
                        {
                            fos.write(decryptedBytes);
                        }
                    }
                    byte[] finalDecryptedBytes = cipher.doFinal();
                    if (finalDecryptedBytes != null)
                    {
                        fos.write(finalDecryptedBytes);
                    }
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "Error decrypting file: " + e.getMessage());
            }
        }
        else
        {
            Log.d(TAG, "Source file not found: " + strSource);
        }
    }
    
    /**
     * Recursively copies an asset folder into dir, where an empty assetDir means the asset root.
     * Each entry whose name contains a dot is copied as a file and replaces any existing one;
     * every other entry is recursed into as a folder.
     */
    public void CopyAssets(String assetDir, String dir)
    {
        if( mActivity == null )
        {
            mActivity = UnityPlayer.currentActivity;
        }

        String[] files;
        try {
            files = mActivity.getResources().getAssets().list(assetDir);
        } catch (IOException e1) {
            return;
        }
        File workingPath = new File(dir);
        //if this directory does not exists, make one.
        if (!workingPath.exists()) {
            workingPath.mkdirs();
        }
        for (int i = 0; i < files.length; i++) {
            try {
                String fileName = files[i];
                // a name containing '.' is treated as a file, otherwise as a folder.
                if (fileName.contains(".")) {
                    File outFile = new File(workingPath, fileName);
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    InputStream inputStream;
                    if (assetDir.length() != 0) {
                        inputStream = mActivity.getResources().getAssets().open(assetDir + "/" + fileName);
                    }else{
                        inputStream = mActivity.getResources().getAssets().open(fileName);
                    }
                    // A try-with-resources block on an existing variable needs Java 9 or later; it
                    // closes the input stream even when the copy throws.
                    try (inputStream; OutputStream outputStream = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer))>0){
                            outputStream.write(buffer,0,length);
                        }
                    }
                } else {
                    //this is a folder.
                    if (assetDir.length() == 0) {
                        // At the root the name is appended to dir directly, so dir should end with
                        // a separator: "/data/x/" and folder "a" give "/data/x/a/".
                        CopyAssets(fileName, dir + fileName + "/");
                    } else {
                        CopyAssets(assetDir + "/" + fileName, dir + "/" + fileName + "/");
                    }
                }
            } catch (FileNotFoundException e) {
                // An error on one entry is logged, and the loop moves on to the next entry.
                e.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }
    
    /**
     * Posts the work to the main looper so it can be called from Unity's thread. The text is
     * stored as a plain-text clip labeled "data", and the method returns before the copy has
     * happened.
     */
    public void CopyTextToClipboard(final String text)
    {
        if(mActivity == null )
            mActivity = UnityPlayer.currentActivity;

        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            public void run() {
                clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);//获取剪切板管理器
                ClipData data = ClipData.newPlainText("data", text);
                clipboard.setPrimaryClip(data);
            }
        });
       
    }
    
}
