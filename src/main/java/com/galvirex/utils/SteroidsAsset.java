package com.galvirex.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the application at base/path; the relative path says where its copy lands.
 */
public abstract class SteroidsAsset {
    protected final String mBase;
    protected final String mPath;

    protected SteroidsAsset(String base, String path) {
        mBase = base;
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public abstract InputStream open(AssetManager assetManager) throws IOException;
}
