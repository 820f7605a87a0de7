package com.lanlazo.paprika.transfer.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileHelper {

    /**
     * Works only when the uri resolves to a real File. The time is in milliseconds, as
     * File.setLastModified expects, and any other uri returns false.
     */
    public static boolean setLastModified(Context context, Uri uri, long time) {
        File file = resolveFile(context, uri);
        return file != null && file.setLastModified(time);
    }

    /**
     * A non-file uri is split into parent and name, and the child is created inside the parent.
     */
    public static boolean createFile(Context context, Uri uri) {
        if (isFileUri(uri)) {
            try {
                return toFile(uri).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return createChildFile(context, getParentUri(context, uri), getFileName(context, uri));
        }
    }

    /**
     * Returns false for a uri that is neither a file nor a document or tree uri, and for document
     * uris below API 21. A null result or an exception from createDocument also becomes false.
     */
    private static boolean createChildFile(Context context, Uri parent, String name) {
        if (isFileUri(parent)) {
            try {
                return new File(toFile(parent), name).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else if (isSafUri(context, parent)) {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    // toTreeDocumentUri turns a bare tree uri into its root document uri, which
                    // createDocument needs as the parent.
                    return DocumentsContract.createDocument(context.getContentResolver(), toTreeDocumentUri(parent), "", name) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Creates one directory level, so the parent must already exist. File.mkdir returns false when
     * the directory already exists or its parent is missing.
     */
    public static boolean makeDirectory(Context context, Uri uri) throws FileNotFoundException {
        File file;
        if (isFileUri(uri)) {
            file = toFile(uri);
        } else {
            Uri parentUri = getParentUri(context, uri);
            String name = getFileName(context, uri);

            if (isFileUri(parentUri)) {
                file = new File(toFile(parentUri), name);
            } else {
                if (isSafUri(context, parentUri)) {
                    // Document trees get a child with the directory MIME type; below API 21 this
                    // returns false.
                    if (Build.VERSION.SDK_INT >= 21 && DocumentsContract.createDocument(context.getContentResolver(), toTreeDocumentUri(parentUri), DocumentsContract.Document.MIME_TYPE_DIR, name) != null)
                        return true;
                }
                return false;
            }
        }
        return file.mkdir();
    }

    /**
     * Creates every missing level. For document uris an existing uri returns false, matching
     * File.mkdirs on the file path.
     */
    public static boolean makeDirectories(Context context, Uri uri) throws FileNotFoundException {
        if (isFileUri(uri)) {
            return toFile(uri).mkdirs();
        } else {
            return ensureParentExists(context, uri, false);
        }
    }

    // Creates the missing directories from the topmost existing ancestor down to uri.
    private static boolean ensureParentExists(Context context, Uri uri, boolean required) throws FileNotFoundException {
        // required is false only at the top call. The uri itself existing gives false, while an
        // existing ancestor reached by recursion gives true and lets the chain continue. With a/b
        // existing, a/b/c/d recurses up to a/b, which returns true, and then c and d are created
        // in turn. A null parent stops with false.
        if (exists(context, uri)) {
            return required;
        } else {
            Uri parentUri = getParentUri(context, uri);
            return parentUri != null && ensureParentExists(context, parentUri, true) && makeDirectory(context, uri);
        }
    }

    /**
     * Cache of the entries of /storage, keyed by name. It is null until the first lookup, and once
     * it is empty resolveFile returns null for every non-file uri without scanning again.
     */
    private static Map<String, File> storageVolumes = null;

    /**
     * Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes give 4096000.
     * Returns -1 when the uri has no real File.
     */
    public static long getFreeSpace(Context context, Uri uri) {
        File file = resolveFile(context, uri);

        if (file != null) {
            StatFs stat = new StatFs(file.getPath());
            long availableBlocks;
            long blockSize;
            // The long getters from API 18 avoid int overflow on large volumes; the int getters
            // are used below that.
            if (Build.VERSION.SDK_INT >= 18) {
                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            } else {
                //noinspection deprecation
                availableBlocks = stat.getAvailableBlocks();
                //noinspection deprecation
                blockSize = stat.getBlockSize();
            }
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Prefers the real File and otherwise asks DocumentFile; an unsupported uri counts as missing.
     */
    public static boolean exists(Context context, Uri uri) {
        File file = resolveFile(context, uri);
        if (file != null) {
            return file.exists();
        } else {
            DocumentFile documentFile = getDocumentFile(context, uri);
            return documentFile != null && documentFile.exists();
        }
    }

    /**
     * Checks the File first and then DocumentFile, like exists, and returns 0 when neither
     * applies.
     */
    public static long getLength(Context context, Uri uri) {
        File file = resolveFile(context, uri);
        if (file != null) {
            return file.length();
        } else {
            DocumentFile documentFile = getDocumentFile(context, uri);
            return documentFile != null ? documentFile.length() : 0;
        }
    }

    /**
     * Milliseconds from the File or the DocumentFile, or 0 when neither applies.
     */
    public static long getLastModified(Context context, Uri uri) {
        File file = resolveFile(context, uri);
        if (file != null) {
            return file.lastModified();
        } else {
            DocumentFile documentFile = getDocumentFile(context, uri);
            return documentFile != null ? documentFile.lastModified() : 0;
        }
    }

    /**
     * Deletion always goes through DocumentFile, which also wraps file uris; other uris return
     * false.
     */
    public static boolean deleteFile(Context context, Uri uri) {
        DocumentFile file = getDocumentFile(context, uri);
        return file != null && file.delete();
    }

    /**
     * File(URI) needs an absolute hierarchical file uri; a string that does not parse as a URI
     * falls back to the raw path.
     */
    public static File toFile(Uri uri) {
        try {
            return new File(new URI(uri.toString()));
        } catch (URISyntaxException e) {
            return new File(uri.getPath());
        }
    }

    /**
     * A file uri is renamed within its own directory, and a document uri through renameDocument
     * from API 21; anything else returns false.
     */
    public static boolean renameFile(Context context, Uri uri, String newName) throws FileNotFoundException {
        if (isFileUri(uri)) {
            File sourceFile = toFile(uri);
            File targetFile = new File(sourceFile.getParentFile(), newName);
            return sourceFile.renameTo(targetFile);

        } else if (isSafUri(context, uri)) {
            if (Build.VERSION.SDK_INT >= 21) {
                return DocumentsContract.renameDocument(context.getContentResolver(), toTreeDocumentUri(uri), newName) != null;
            }
        }
        return false;
    }

    /**
     * For documents the parent is the id with its last path element removed, so id vol:dir/name
     * gives the uri for vol:dir in the same tree. Returns null for other uris or below API 21.
     */
    public static Uri getParentUri(Context context, Uri uri) {
        if (isFileUri(uri)) {
            return Uri.fromFile(toFile(uri).getParentFile());

        } else if (isSafUri(context, uri)) {
            if (Build.VERSION.SDK_INT >= 21) {
                return DocumentsContract.buildDocumentUriUsingTree(uri, new File(getDocumentId(context, uri)).getParent());
            }
        }
        return null;
    }

    /**
     * Returns the last path element of the file path or of the document id, so vol:dir/name gives
     * name.
     */
    public static String getFileName(Context context, Uri uri) {
        if (isFileUri(uri)) {
            return toFile(uri).getName();

        } else if (isSafUri(context, uri)) {
            return new File(getDocumentId(context, uri)).getName();
        }
        return null;
    }

    /**
     * Appends name to the path or document id, so vol:dir plus f gives vol:dir/f in the same tree.
     * Returns null for other uris or below API 21.
     */
    public static Uri childUri(Context context, Uri uri, String name) {
        if (isFileUri(uri)) {
            return Uri.fromFile(new File(toFile(uri), name));

        } else if (isSafUri(context, uri)) {
            if (Build.VERSION.SDK_INT >= 21)
                return DocumentsContract.buildDocumentUriUsingTree(uri, new File(getDocumentId(context, uri), name).getPath());
        }
        return null;
    }

    /**
     * Returns null for any scheme other than file or content, and for content uris that are
     * neither document nor tree uris.
     */
    private static DocumentFile getDocumentFile(Context context, Uri uri) {
        if (isFileUri(uri)) {
            return DocumentFile.fromFile(toFile(uri));

        } else if (isContentUri(uri)) {
            if (isDocumentUri(context, uri)) {
                return DocumentFile.fromSingleUri(context, uri);
            } else if (isTreeUri(uri)) {
                return DocumentFile.fromTreeUri(context, uri);
            }
        }
        return null;
    }

    /**
     * A document uri gives its document id from API 19 and a tree uri its tree id from API 21;
     * anything else gives null.
     */
    private static String getDocumentId(Context context, Uri uri) {
        if (isContentUri(uri)) {
            if (isDocumentUri(context, uri)) {
                if (Build.VERSION.SDK_INT >= 19)
                    return DocumentsContract.getDocumentId(uri);
            } else if (isTreeUri(uri)) {
                if (Build.VERSION.SDK_INT >= 21)
                    return DocumentsContract.getTreeDocumentId(uri);
            }
        }
        return null;
    }

    /**
     * Only a bare tree uri of exactly tree/<id> is turned into the document uri of the tree's
     * root; every other uri is returned unchanged.
     */
    private static Uri toTreeDocumentUri(Uri uri) {
        if (isContentUri(uri)) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() == 2 && "tree".equals(pathSegments.get(0))) {
                if (Build.VERSION.SDK_INT >= 21)
                    return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            }
        }
        return uri;
    }

    private static boolean isFileUri(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    private static boolean isContentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    private static boolean isSafUri(Context context, Uri uri) {
        return isContentUri(uri) && (isDocumentUri(context, uri) || isTreeUri(uri));
    }

    /**
     * A tree uri is recognised only by a first path segment of tree followed by at least one more
     * segment.
     */
    private static boolean isTreeUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.size() >= 2 && "tree".equals(pathSegments.get(0));
    }

    /**
     * Always false below API 19, where DocumentsContract.isDocumentUri does not exist.
     */
    private static boolean isDocumentUri(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri);
    }

    // Maps a "volume:path" document id onto a directory under /storage.
    private static synchronized File resolveFile(Context context, Uri uri) {
        // The method is synchronized on the class, so the lazy scan and later lookups of
        // storageVolumes never run in two threads at once. File uris map directly, and an empty
        // cache short-circuits every other uri.
        if (isFileUri(uri))
            return toFile(uri);
        else if (storageVolumes != null && storageVolumes.isEmpty())
            return null;

        if (isSafUri(context, uri)) {
            String id = getDocumentId(context, uri);
            if (id == null)
                return null;

            // Splits at the first colon only: id vol:a/b gives volume vol and path a/b, which
            // resolves to /storage/vol/a/b. An id without a colon becomes the volume, with path /.
            String[] splits = id.split(":", 2);
            String volume = null;
            String path = null;
            if (splits.length >= 2) {
                volume = splits[0];
                path = splits[1];
            } else if (splits.length == 1) {
                volume = splits[0];
                path = File.separator;
            }

            // /storage is listed once. If it cannot be listed, the map stays empty and later calls
            // return null at the early check.
            if (storageVolumes == null) {
                storageVolumes = new HashMap<>();
                synchronized (storageVolumes) {
                    File[] volumes = new File("/storage").listFiles();

                    if (volumes != null) {
                        for (File vol: volumes) {
                            storageVolumes.put(vol.getName(), vol);
                        }
                    }
                }
            }
            File file = storageVolumes.get(volume);
            if (file != null) {
                return new File(file, path);
            } else {
                // A missing volume clears the cache, so every later non-file lookup returns null.
                storageVolumes.clear();
            }
        }
        return null;
    }
}
