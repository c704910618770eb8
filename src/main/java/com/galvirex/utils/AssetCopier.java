/*
 * Copies assets, whether from the APK or from storage, into a destination directory, each under
 * its own relative path.
 */
package com.galvirex.utils;

import android.content.res.AssetManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AssetCopier {
    private final AssetManager mAssetManager;

    public AssetCopier(AssetManager assetManager) {
        mAssetManager = assetManager;
    }

    /**
     * Copies each asset to dest/path, making folders; without overwrite an existing file stays.
     */
    public void copyFromAssets(List<SteroidsAsset> assets, String dest, boolean overwrite) throws IOException {
        for (SteroidsAsset asset : assets) {
            File target = new File(dest, asset.getPath());
            // Without overwrite, a file already present is skipped, so earlier copies are kept.
            if (target.exists() && !overwrite) {
                continue;
            }
            // The stream is closed even when the copy fails. An IOException stops the loop and
            // leaves the files already copied in place.
            try (InputStream in = asset.open(mAssetManager)) {
                FileUtils.copyInputStreamToFile(in, target);
            }
        }
    }
}
