// Stand-in for androidx.core.content.FileProvider (AndroidX core, not served by any registry): a
// ContentProvider that hands out content URIs for files under the roots named in its
// android.support.FILE_PROVIDER_PATHS meta-data XML, and opens, describes and types them.
// A URI reads content://<authority>/<root name>/<path below that root>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * Root name to canonical root directory, as the paths XML declares them.
     */
    private Map<String, File> roots;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // In this stub the roots are read without checking the provider entry, while AndroidX
        // throws SecurityException if the provider is exported or does not grant URI permissions.
        roots = readRoots(context, info);
    }

    /**
     * The URI under the most specific configured root holding the file. A file under no root
     * gives IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        final ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        final Map<String, File> roots = readRoots(context, info);
        final String path = canonical(file).getPath();

        String rootName = null;
        String rootPath = null;
        for (Map.Entry<String, File> root : roots.entrySet()) {
            final String candidate = root.getValue().getPath();
            if (isUnder(path, candidate) && (rootPath == null || candidate.length() > rootPath.length())) {
                rootName = root.getKey();
                rootPath = candidate;
            }
        }
        if (rootName == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }

        String relative = path.substring(rootPath.length());
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(rootName) + '/' + Uri.encode(relative, "/"))
                .build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * One row with the file's display name and size, for the columns asked (both when none are).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final File file = fileForUri(uri);
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        final List<String> columns = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(OpenableColumns.DISPLAY_NAME);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(OpenableColumns.SIZE);
                values.add(file.length());
            }
        }

        final MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * The MIME type for the file's extension, application/octet-stream when it has none known.
     */
    @Override
    public String getType(Uri uri) {
        final String name = fileForUri(uri).getName();
        final int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileForUri(uri).delete() ? 1 : 0;
    }

    /**
     * The file a URI of this provider names. A root not configured, or a path leading out of
     * its root, is refused.
     */
    private File fileForUri(Uri uri) {
        final String encodedPath = uri.getEncodedPath();
        final int split = encodedPath.indexOf('/', 1);
        final String rootName = Uri.decode(encodedPath.substring(1, split));
        final String relative = Uri.decode(encodedPath.substring(split + 1));

        final File root = roots.get(rootName);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        final File file = canonical(new File(root, relative));
        if (!isUnder(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /**
     * Reads the roots from the paths XML the provider's meta-data names.
     */
    private static Map<String, File> readRoots(Context context, ProviderInfo info) {
        final Map<String, File> roots = new HashMap<>();
        final XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if (parser == null) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                final String tag = parser.getName();
                final String name = parser.getAttributeValue(null, "name");
                final String path = parser.getAttributeValue(null, "path");

                File base = null;
                if ("files-path".equals(tag)) {
                    base = context.getFilesDir();
                } else if ("cache-path".equals(tag)) {
                    base = context.getCacheDir();
                } else if ("external-files-path".equals(tag)) {
                    base = context.getExternalFilesDir(null);
                } else if ("external-cache-path".equals(tag)) {
                    base = context.getExternalCacheDir();
                }
                // Only these four tags make roots in this stub. AndroidX also reads root-path,
                // external-path and external-media-path, and those are skipped silently here, so
                // URIs under them fail with IllegalArgumentException.
                if (base != null) {
                    // A tag with no name attribute is stored under the key null in this stub,
                    // while AndroidX throws IllegalArgumentException for an empty root name.
                    roots.put(name, canonical(path != null ? new File(base, path) : base));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        } finally {
            parser.close();
        }
        return roots;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    private static boolean isUnder(String path, String rootPath) {
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }
}
