/*
 * Describes one terminal image by its remote path, thumbnail, terminal id and local file path, and
 * keeps its decoded bitmap in memory. loadImage fills the bitmap from the local file. saveImage
 * writes the bitmap to a new file in the app's files directory and records that path in localpath.
 * The bitmap field is transient, so Gson leaves it out when it reads or writes these objects.
 */
package Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageBitmaps {
    public String image;
    public String thumbnail;
    public int terminalid;
    public String localpath;

    public transient Bitmap bitmap;

    public ImageBitmaps(String image, String thumbnail, int terminalid, String localpath) {
        this.image = image;
        this.thumbnail = thumbnail;
        this.terminalid = terminalid;
        this.localpath = localpath;
        this.bitmap = null;
    }

    public String getImagePath()
    {
        return this.image;
    }

    public void loadImage()
    {
        // Does nothing when there is no path or the file is gone, so any bitmap already held stays
        // in place.
        if (this.localpath != null && this.localpath.length() > 0)
        {
            File imageFile = new File(this.localpath);
            if (imageFile.exists()) {
                this.bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            }
        }
    }

    public boolean saveImage(Context context)
    {
        boolean result = false;

        if (context == null || this.bitmap == null)
            return result;

        // A random UUID names the file, so each successful save creates a new file rather than
        // overwriting the previous one.
        String filename = UUID.randomUUID().toString();
        String fullPath = context.getFilesDir().getAbsolutePath() + File.separator + filename;

        File file = new File(fullPath);

        if (!file.exists()) {

            FileOutputStream ostream = null;

            try {

                ostream = new FileOutputStream(fullPath);

                // Writing the bitmap to the output stream
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);

                // localpath changes only after the stream opened and compress returned without an
                // exception; on any exception both localpath and the false result stay as they
                // were.
                this.localpath = fullPath;

                result = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ostream != null)
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            }
        }
        return result;
    }
}
