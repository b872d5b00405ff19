package com.draroro.zoomchat.android.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

    private Map<String, String> mMimeTypes;

    public MimeTypes() {
        mMimeTypes = new HashMap<String, String>();
    }

    /**
     * Adds an entry to the lookup table.
     *
     * @param type stored value.
     * @param extension lookup key, with its dot, lowercased as getMimeType looks it up.
     */
    public void put(String type, String extension) {
        extension = extension.toLowerCase();
        mMimeTypes.put(extension, type);
    }

    public String getMimeType(String path) {
        String extension = FileUtils.getExtension(path);

        // Let's check the android framework mime-type list
        if (extension.length() > 0) {
            String mime_type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.substring(1));

            if (mime_type != null) {
                return mime_type;
            }
        }

        // lets try to find the mime-type in the hash table
        extension = extension.toLowerCase();
        // The key is the whole lowercased extension, while the framework call drops its first
        // character. put stores its keys in this form.
        String mime_type = mMimeTypes.get(extension);

        // No mime-type found
        if (mime_type == null) {
            mime_type = "*/" + "*";
        }

        return mime_type;

    }

    public String getMimeType(Uri mUri) {
        File file = FileUtils.getFile(mUri);
        return getMimeType(file.getName());
    }
}
