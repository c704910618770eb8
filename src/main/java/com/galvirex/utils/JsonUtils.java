/*
 * Parses a UTF-8 JSON text, from an asset path or from a stream, into an AGJsonObject, turning I/O
 * failures into unchecked AGJsonObjectException.
 */
package com.galvirex.utils;

import android.content.res.AssetManager;

import com.galvirex.json.AGJsonObject;
import com.galvirex.json.AGJsonObjectException;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON files; a missing or unreadable file throws AGJsonObjectException.
 */
public class JsonUtils {

    public static AGJsonObject readJson(AssetManager assetManager, String path) {
        try {
            // A missing asset makes open() throw an IOException, which is wrapped here.
            return readJson(assetManager.open(path));
        } catch (IOException e) {
            throw new AGJsonObjectException(e);
        }
    }

    public static AGJsonObject readJson(InputStream inputStream) {
        // Takes ownership of the caller's stream and closes it whether parsing succeeds or not.
        try (InputStream in = inputStream) {
            return new AGJsonObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AGJsonObjectException(e);
        }
    }
}
