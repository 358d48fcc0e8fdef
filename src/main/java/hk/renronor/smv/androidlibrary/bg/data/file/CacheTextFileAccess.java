/*
 * Stores and loads String content as files named relative to the Android context's cache
 * directory. Every method rebuilds the File from getCacheDir() and the given name, so nothing is
 * held in memory between calls. Reading and writing use the platform default charset through
 * InputStreamReader and OutputStreamWriter. Errors raised while closing are swallowed in the
 * finally blocks.
 */
package hk.renronor.smv.androidlibrary.bg.data.file;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CacheTextFileAccess implements IFileAccess<String> {

    private Context mContext;

    public CacheTextFileAccess(Context context) {
        mContext = context;
    }
    @Override
    public boolean exist(String fileName) {
        File dir = mContext.getCacheDir();
        File f = new File(dir, fileName);
        return f.exists();
    }

    @Override
    public String read(String fileName) throws IOException {
        File dir = mContext.getCacheDir();
        File f = new File(dir, fileName);

        FileInputStream fileStream = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();

        try {
            fileStream = new FileInputStream(f);
            inputReader = new InputStreamReader(fileStream);
            bufferedReader = new BufferedReader(inputReader);
            String tmp;
            // readLine strips line terminators and nothing is appended between lines, so a file
            // holding "a\nb" reads back as "ab"; an empty file gives an empty string.
            while ((tmp = bufferedReader.readLine()) != null)
                sb.append(tmp);

            return sb.toString();
        } finally {
            // The outermost reader is closed first, then the inner ones, each in its own try so
            // one failure does not skip the rest.
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            if (inputReader != null)
                try {
                    inputReader.close();
                } catch (IOException ignored) {
                }
            if (fileStream != null)
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
        }
    }

    @Override
    public void write(String fileName, String content) throws IOException {
        File dir = mContext.getCacheDir();
        File f = new File(dir, fileName);

        FileOutputStream fileStream = null;
        OutputStreamWriter outputWriter = null;
        BufferedWriter bufferedWriter = null;

        try {
            // FileOutputStream creates or truncates the file; an unwritable path throws
            // FileNotFoundException, an IOException, to the caller.
            fileStream = new FileOutputStream(f);
            outputWriter = new OutputStreamWriter(fileStream);
            bufferedWriter = new BufferedWriter(outputWriter);
            bufferedWriter.write(content);
        } finally {
            if (bufferedWriter != null)
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            if (outputWriter != null)
                try {
                    outputWriter.close();
                } catch (IOException ignored) {
                }
            if (fileStream != null)
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
        }
    }

    @Override
    public boolean delete(String fileName) {
        File dir = mContext.getCacheDir();
        File f = new File(dir, fileName);
        // A name that is already absent counts as deleted and returns true; otherwise the result
        // of File.delete is returned.
        return !f.exists() || f.delete();
    }
}
