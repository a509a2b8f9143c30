/*
 * Feeds a ViewPager with one ImageView per photo of a single terminal, and a placeholder page when
 * there are none. Each page first shows the bundled placeholder image. It then uses the bitmap
 * already held in memory, or loads it from a local file, or fetches it from the server through
 * Picasso. The left and right arrow buttons passed in are hidden whenever paging makes no sense: a
 * single image, no images, or a failed download. A second loader does the same job through
 * HttpImageTask and also saves the result and updates the database.
 */
package Classes;

import Model.ImageBitmaps;
import Model.Terminal;

import Network.HttpImageTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garranor.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class TerminalPages extends PagerAdapter {


    Context context;
    private Terminal mTerminal;
    SystemContext systemContext;

    ImageButton left;
    ImageButton right;

    public TerminalPages(Context context, Terminal term, ImageButton left, ImageButton right)
    {
        this.context = context;
        mTerminal = term;

        systemContext = SystemContext.getInstance();

        this.left = left;
        this.right = right;
    }

    /**
     * Never returns less than 1: a null or empty image list still yields one page, so the
     * placeholder page is shown.
     */
    @Override
    public int getCount() {

        int count = 1;

        if (mTerminal.getImages() != null) {
            count = mTerminal.getImages().size();

            if (count == 0)
                count = 1;

        }

        return count;
    }

    /**
     * instantiateItem returns the ImageView itself as the page key, so a page matches only its own
     * view.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ImageView) object);
    }

// метод инициализации, вызывается при переключении изображений в альбоме

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The view is inserted at index 0 and removed by destroyItem. The pager calls this for
        // each page it brings into range, not only the visible one.
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);

        loadImage(position,  imageView);

        ((ViewPager)container).addView(imageView, 0);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((ImageView) object);
    }

    /**
     * position is used directly as an index into the image list, so it must stay below the list
     * size that getCount reports.
     */
    private void loadImage(int position, final ImageView imageView) {

        if (mTerminal.getImages() != null && mTerminal.getImages().size() > 0)
        {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.atm_show));

            if (mTerminal.getImages().size() == 1) {
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
            }

            final ImageBitmaps image = mTerminal.getImages().get(position);
            if (image.bitmap == null)
            {
                //если нет картинки, то проверяем наличие пути к локальному файлу
                if (image.localpath != null && (image.localpath == null || image.localpath.length() != 0)) {
                    image.loadImage();
                    imageView.setImageBitmap(image.bitmap);
                } else {
                    //если нет и пути, то обращение к серверу

                    Picasso.get()
                            .load(image.getImagePath() + "?w="+ systemContext.getItemImageHeight() + "&h=" +  systemContext.getItemImageWidth())
                            .placeholder(R.mipmap.atm_show)
                            .fit()
                            .into(imageView, new Callback() {
                                // The downloaded bitmap goes straight into the view and is not
                                // stored in image.bitmap, so it is not saved by this path.
                                @Override
                                public void onSuccess() {
                                }

                                // A failed download leaves the placeholder in place and hides both
                                // arrows, even if other images exist.
                                @Override
                                public void onError(Exception e) {
                                    left.setVisibility(View.GONE);
                                    right.setVisibility(View.GONE);
                                }
                            });
                }
            } else {
                imageView.setImageBitmap(image.bitmap);
            }

        } else {
            // Covers the single page that getCount reports when there are no images.
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.atm_show));
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
        }
    }

    /**
     * Works like loadImage, but fetches through HttpImageTask and waits on get(). That blocks the
     * calling thread until the task ends, and its interruption and execution exceptions are only
     * printed.
     */
    private void loadImageWithHttpImageTask(int position, final ImageView imageView)
    {

        if (mTerminal.getImages() != null && mTerminal.getImages().size() > 0)
        {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.atm_show));

            if (mTerminal.getImages().size() == 1) {
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
            }

            final ImageBitmaps image = mTerminal.getImages().get(position);
            try {
                if (image.bitmap == null)
                {
                    //если нет картинки, то проверяем наличие пути к локальному файлу
                    if (image.localpath != null && (image.localpath == null || image.localpath.length() != 0)) {
                        image.loadImage();
                        imageView.setImageBitmap(image.bitmap);
                    }
                    else {
                        //если нет и пути, то обращение к серверу

                        new HttpImageTask() {
                            @Override
                            protected void onPostExecute(Bitmap result) {
                                super.onPostExecute(result);
                            }

                            @Override
                            protected void onDone(Bitmap result) throws JSONException {
                                // A null result changes nothing. Otherwise the bitmap is kept on
                                // the image. The terminal's database row is updated only if
                                // saveImage reports success, and the view is updated either way.
                                if (result != null) {
                                    image.bitmap = result;
                                    if (image.saveImage(context)) {
                                        new DBHelper(context).updateTerminalWithImage(mTerminal);
                                    }

                                    imageView.setImageBitmap(result);
                                }
                            }

                            @Override
                            protected void onError(Bitmap result) {
                               // On error the placeholder is set again and both arrows are hidden.
                               imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.atm_show));
                               left.setVisibility(View.GONE);
                               right.setVisibility(View.GONE);
                            }

                            @Override
                            protected void onPreExecute() {

                            }
                        }.execute(image.getImagePath() + "?w="+ systemContext.getItemImageHeight() + "&h=" +  systemContext.getItemImageWidth()).get();
                    }
                } else {
                    imageView.setImageBitmap(image.bitmap);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.atm_show));
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
        }
    }

}
