/*
 * Makes AssetManager.list under Robolectric return only the direct children of a folder, each
 * named once.
 */
package com.syrenor.pokerclub;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Part of the Android host: Robolectric lists every asset below a folder by its path, where Android's
 * AssetManager.list names only the folder's own files and sub-folders. This shadow lists as Android does.
 */
@Implements(AssetManager.class)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
            // Keeps only the first path segment; for example "one.txt" and "sub/two.txt" become
            // "one.txt" and "sub". The LinkedHashSet drops the repeats that several files in one
            // sub-folder would give, and it keeps their first-seen order.
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
