/*
 * Contract for named storage of values of type T: existence check, read, write and delete.
 */
package hk.renronor.smv.androidlibrary.bg.data.file;

import java.io.IOException;

public interface IFileAccess<T> {
    boolean exist(String fileName);
    T read(String fileName) throws IOException;
    void  write(String fileName, T object) throws IOException;
    boolean delete(String fileName);
}
