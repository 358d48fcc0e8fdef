package hk.renronor.smv.androiddriver.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class ImageUtil {

    /**
     * Generate a compressed image, and return the absolute path of the compressed image.
     */
    public static String compress(Activity activity, Uri imageUri,
                                  int maxW, int maxH, int quality,
                                  boolean correctRotation) throws Exception {

        // Returns null, not an exception, when the output folder cannot be created.
        File resizedFile = getImageFile(activity, "-resize", "jpg");
        if (resizedFile == null) {
            return null;
        }
        compress(activity, imageUri, resizedFile, maxW, maxH, quality, correctRotation);

        return resizedFile.getAbsolutePath();
    }

    public static void compress(Activity activity, Uri imageUri, File fileToGenerate,
                                int maxW, int maxH, int quality,
                                boolean correctRotation) throws Exception {

        // check image size
        InputStream is = activity.getContentResolver().openInputStream(imageUri);
        if (is == null) {
            throw new NullPointerException("Input stream is null");
        }

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        // Only dimensions are read here; no pixel memory is allocated. The stream is consumed, so
        // later decodes reopen the Uri.
        BitmapFactory.decodeStream(is, null, onlyBoundsOptions);
        is.close();

        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // Some sources report no bounds; the full decode is the fallback, at the cost of loading
        // the whole bitmap once.
        if (originalWidth <= 0 || originalHeight <= 0) {
            // bounds could not be read, so decode the whole bitmap to get its size
            is = activity.getContentResolver().openInputStream(imageUri);
            if (is == null) {
                throw new NullPointerException("Input stream is null");
            }

            Bitmap bm = BitmapFactory.decodeStream(is);
            originalWidth = bm.getWidth();
            originalHeight = bm.getHeight();
            bm.recycle();
            is.close();
        }

        // find out the target width and height, keeping the ratio if oversize
        float targetWidth = originalWidth, targetHeight = originalHeight;
        // Scales proportionally until both sides fit. Example: 4000x3000 with max 1000x1000
        // becomes 1000x750 in one pass; a second pass runs only when height still exceeds its
        // limit.
        while ((targetWidth > maxW) || (targetHeight > maxH)) {
            if (targetWidth > maxW) {
                targetHeight = targetHeight * (maxW / targetWidth);
                targetWidth = maxW;
            } else if (targetHeight > maxH) {
                targetWidth = targetWidth * (maxH / targetHeight);
                targetHeight = maxH;
            }
        }

        // load a bitmap factory from imageUri
        Matrix matrix = new Matrix();
        if (correctRotation) {
            // fix rotation
            int rotation = getRotation(activity, imageUri);
            // Zero means no rotation, and -1 means the orientation could not be read; both leave
            // the matrix as identity.
            if (rotation > 0) {
                matrix.postRotate(rotation);
            }
        }

        is = activity.getContentResolver().openInputStream(imageUri);
        if (is == null) {
            throw new NullPointerException("Input stream is null");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a reduced power-of-sample size first so the full-resolution image never sits
        // in memory, then scales exactly to the target.
        options.inSampleSize = calculateInSampleSize(originalWidth, originalHeight, (int) targetWidth, (int) targetHeight);
        options.inTempStorage = new byte[16 * 1024];
        Bitmap b = BitmapFactory.decodeStream(is, null, options);
        Bitmap b2 = Bitmap.createScaledBitmap(b, (int) targetWidth, (int) targetHeight, true);
        // Rotation is applied last, so for 90 or 270 degrees the saved width and height are
        // swapped relative to the target.
        Bitmap b3 = Bitmap.createBitmap(b2, 0, 0, (int) targetWidth, (int) targetHeight, matrix, true);

        // generate the resized image
        FileOutputStream baos = new FileOutputStream(fileToGenerate);
        b3.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // Bitmaps and streams are only released on success; an exception earlier in this method
        // skips these calls.
        b.recycle();
        b2.recycle();
        b3.recycle();
        is.close();
        baos.close();
    }

    /**
     * Returns the MediaStore orientation in degrees, or -1 when the Uri has no row or the column
     * is not available.
     */
    private static int getRotation(Context context, Uri imageUri) {
        int rotation = -1;
        Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null) {
            if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
            }
            cursor.close();
        }
        return rotation;
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        } else {
            inSampleSize = 1;
        }

        // Width and height are multiplied as ints before the float conversion.
        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Raises the sample size until the decoded pixel count is at most twice the requested
        // pixel count. Example: 12,000,000 / 16 = 750,000, which is within the 1,500,000 cap.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Get a target File for generating an image. Its folder is created if necessary;
     * returns null if the folder cannot be created.
     */
    public static File getImageFile(Activity activity, String ext) {
        // No postfix, so the file name is just the timestamp.
        return getImageFile(activity, "", ext);
    }

    /**
     * Get a target File for generating an image. Its folder is created if necessary;
     * returns null if the folder cannot be created.
     */
    public static File getImageFile(Activity activity, String postfix, String ext) {
        // create the destination folder if necessary
        File generationFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getPackageName());
        // Files go into a folder named after the package under the public Pictures directory;
        // clearAllFiles empties the same folder.
        if (!generationFolder.exists() && !generationFolder.mkdirs()) {
            return null;
        }

        // use the current time as the file name
        String timestampString = String.valueOf(new Date().getTime());

        // create the image file for generation
        File imageFile = new File(String.format("%s%simg-%s%s.%s",
                generationFolder.getPath(),
                File.separator,
                timestampString,
                postfix,
                ext));

        // Only the path is built; the file itself is not created here.
        return imageFile;
    }

    /**
     * Clear the folder which files generated by here.
     */
    public static boolean clearAllFiles(Activity context) {
        File cameraFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getPackageName());

        // Returns true when the folder does not exist; false if any single delete failed, even
        // though the rest were still attempted.
        boolean allClear = true;
        if (cameraFolder.isDirectory()) {
            String[] children = cameraFolder.list();
            for (String child : children) {
                File fileToDelete = new File(cameraFolder, child);
                if (!fileToDelete.delete()) {
                    allClear = false;
                }
            }
        }

        return allClear;
    }
}
