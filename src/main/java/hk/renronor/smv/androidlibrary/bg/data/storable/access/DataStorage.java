/*
 * Keeps one text file per namespace, item and revision through an IFileAccess, naming each file
 * from all three. Saving writes the new revision's file and then deletes files of preceding
 * revisions, so old copies do not pile up. Reads and existence checks use the exact revision given
 * and never fall back to an older one.
 */
package hk.renronor.smv.androidlibrary.bg.data.storable.access;

import hk.renronor.smv.androidlibrary.bg.data.file.IFileAccess;
import hk.renronor.smv.androidlibrary.bg.objects.enums.local.DataStorageItem;

import java.io.IOException;
import java.util.Locale;

public class DataStorage {
    /**
     * Sets how many revisions below the saved one each save tries to delete.
     */
    private static final int OBSOLETED_REVISION_DELETE_LIMIT = 10;

    public static boolean hasData(IFileAccess<String> file, String namespace, DataStorageItem dataStorageItem,
                                  long revision) {
        return file.exist(getFilename(namespace, dataStorageItem, revision));
    }

    public static String getData(IFileAccess<String> file, String namespace, DataStorageItem dataStorageItem,
                                 long revision) throws IOException {
        return file.read(getFilename(namespace, dataStorageItem, revision));
    }

    /**
     * Synchronized on the class, so a write and its pruning finish before another save begins.
     */
    public static synchronized void saveData(IFileAccess<String> file, String namespace,
                                             DataStorageItem dataStorageItem, long revision, String content) throws IOException {
        file.write(getFilename(namespace, dataStorageItem, revision), content);
        // Runs only after the write succeeds; if writing throws, older revisions are kept.
        removeObsoleted(file, namespace, dataStorageItem, revision);
    }

    private static synchronized boolean removeData(IFileAccess<String> file, String namespace,
                                                   DataStorageItem dataStorageItem, long revision) {
        return file.delete(getFilename(namespace, dataStorageItem, revision));
    }

    // Deletes the files of up to OBSOLETED_REVISION_DELETE_LIMIT revisions preceding the current one
    private static void removeObsoleted(IFileAccess<String> file, String namespace, DataStorageItem dataStorageItem,
                                        long currentRevision) {
        // Saving revision 3 deletes 2, 1 and 0; saving revision 15 deletes 14 down to 5 and leaves
        // 4 and below.
        for (long rev = currentRevision - 1;
                rev >= 0 && (currentRevision - rev) <= OBSOLETED_REVISION_DELETE_LIMIT; rev--) {
            removeData(file, namespace, dataStorageItem, rev);
        }
    }

    private static String getFilename(String namespace, DataStorageItem dataStorageItem, long revision) {
        // Namespace shared and revision 12 give dsi-shared-<item name in lower case>-r-12.cache.
        return String.format(Locale.getDefault(), "dsi-%s-%s-r-%d.cache", namespace,
                dataStorageItem.toString().toLowerCase(), revision);
    }
}
