/*
 * Shows a bottom sheet listing the given terminals as table rows, one per terminal, and hands a
 * tapped terminal back to the main screen. setupDialog inflates the sheet and adds each row
 * through addRowToTerminalList. It leaves the height change to a show listener, because the scroll
 * view is looked up on the shown dialog. Each row fills its texts from its terminal and asks
 * loadImage for the first image, which may arrive later from a background download. A tap
 * dismisses the sheet, records the terminal in SystemContext and calls showMapItem on the owning
 * MainActivity.
 */
package Fragments;

import Classes.DBHelper;
import Classes.SystemContext;

import Model.Currency;
import Model.ImageBitmaps;
import Model.Terminal;

import Network.HttpImageTask;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garranor.MainActivity;
import com.garranor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TerminalsSheetDialog extends BottomSheetDialogFragment {

    /**
     * Rows are built from this list once, in setupDialog, so changing the list afterwards does not
     * change the rows already shown.
     */
    List<Terminal> terminals = null;

    /**
     * Half of the display height in pixels, recomputed each time the sheet is shown; for example,
     * a 1920-pixel-high display gives 960.
     */
    int DialogHeight;
    int DialogWidth;

    public TerminalsSheetDialog(List<Terminal> terminals) {
        this.terminals = terminals;
    }

    /**
     * Used when the system recreates the sheet; the given list is not kept, so it has no rows.
     */
    public TerminalsSheetDialog() {
        this(new ArrayList<Terminal>());
    }

    /**
     * Builds the content before the dialog appears: the rows are added right away, while the
     * scroll view height is only set once the show listener runs.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.terminal_sheet_dialog, null);
        dialog.setContentView(contentView);
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {


                // The listener's own dialog argument is cast to BottomSheetDialog to find the
                // scroll view, so the dialog built by the superclass must be of that type.
                NestedScrollView dialogScroll = (NestedScrollView) ((BottomSheetDialog)dialog).findViewById(R.id.terminal_seet_scroll);

                // Reads the display metrics through the activity's window manager, so
                // getActivity() must be non-null when the sheet is shown.
                Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                DialogHeight = outMetrics.heightPixels / 2;
                DialogWidth = outMetrics.widthPixels;

                // set dialog height to 0.5 of screen
                ViewGroup.LayoutParams layoutParams = dialogScroll.getLayoutParams();
                layoutParams.height = DialogHeight;
                dialogScroll.setLayoutParams(layoutParams);
            }
        });

        // Rows go into the table inside the inflated content view; requestLayout runs once all
        // rows are present.
        TableLayout terminalTable = (TableLayout) contentView.findViewById(R.id.terminal_seet_table);
        for (Terminal t : terminals)
        {
            addRowToTerminalList(terminalTable, t);
        }
        terminalTable.requestLayout();
    }

    private TableRow addRowToTerminalList(TableLayout parent, final Terminal data) {

        // The row is inflated without a parent and is only attached to the table by parent.addView
        // at the end, so the returned row is already in the table.
        final TableRow row = (TableRow) View.inflate(getContext(), R.layout.terminal_sheet_row, null);

        // The click handler reads the terminal from the row's tag, which is set below, not from
        // the captured data; the tag must hold a Terminal before any tap.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then stores the terminal as the edited one, then asks the owner
                // activity, which must be a MainActivity, to show it.
                getDialog().dismiss();
                SystemContext.getInstance().setEditedTerminal((Terminal) v.getTag());

                ((MainActivity) getDialog().getOwnerActivity()).showMapItem((Terminal) v.getTag());
            }
        });

        TextView terminal_seet_row_name = (TextView) row.findViewById(R.id.terminal_seet_row_name);
        TextView terminal_seet_row_distance = (TextView) row.findViewById(R.id.terminal_seet_row_distance);
        TextView terminal_seet_row_address = (TextView) row.findViewById(R.id.terminal_seet_row_address);
        TextView terminal_seet_row_work = (TextView) row.findViewById(R.id.terminal_seet_row_work);
        ImageView imageView = (ImageView) row.findViewById(R.id.terminal_seet_row_image);

        // Always asks for position 0, the first image; loadImage falls back to atm_show when the
        // terminal has no parsed images.
        loadImage(0, imageView, data);

        // A null name shows the terminal_unnamed string instead.
        terminal_seet_row_name.setText(data.name != null ? data.name : getResources().getString(R.string.terminal_unnamed));
        row.setTag(data);

        // The text is the distance in whole kilometres, truncated by getDistance; for example, 4.8
        // becomes "4 km".
        terminal_seet_row_distance.setText(data.getDistance());

        // An is_twoway of exactly "0" shows terminal_buy; any other value shows terminal_buy_sell.
        terminal_seet_row_address.setText(data.is_twoway.compareTo("0") == 0 ?
                getResources().getString(R.string.terminal_buy) :
                getResources().getString(R.string.terminal_buy_sell) );

        String s = "";
        // Joins currency names with ", " and adds no trailing separator; for example, BTC and LTC
        // give "BTC, LTC". With no currencies, the work text keeps its layout value. getCurrencies
        // parses currenciesStr on first use.
        if (data.getCurrencies() != null && data.getCurrencies().size() > 0)
        {
            for (int i = 0; i < data.getCurrencies().size(); i++)
            {
                Currency c = data.getCurrencies().get(i);
                if (i != data.getCurrencies().size() - 1)
                    s += c.name + ", ";
                else
                    s += c.name;
            }

            terminal_seet_row_work.setText(s);
        }

        parent.addView(row);

        return row;
    }

    /**
     * Picks the image at position in this order: cached bitmap, then a download when there is no
     * local path (in the background; the image is set when it arrives), then a decode of the
     * local file. It reads the images field directly, not
     * getImages(), so a terminal whose imagesStr is still unparsed gets the atm_show fallback.
     */
    private void loadImage(final int position, final ImageView imageView, final Terminal terminal)
    {
        // Only a non-empty list is indexed, and position must be below its size.
        if (terminal.images != null && terminal.images.size() > 0) {

            final ImageBitmaps image = terminal.images.get(position);
            final SystemContext sInstance = SystemContext.getInstance();

            if (image.bitmap != null)
                imageView.setImageBitmap(image.bitmap);
            else {
                if (image.localpath == null || (image.localpath != null && image.localpath.length() == 0)) {
                    // The request URL is the image path plus w and h query parameters, both taken
                    // from SystemContext's item image sizes.
                    new HttpImageTask() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                        }

                        @Override
                        protected void onDone(Bitmap result) throws JSONException {

                            // A null result leaves the view unchanged. On success the bitmap is
                            // kept on the ImageBitmaps for later reuse and written to a file. When
                            // the write succeeds, the terminal is stored again through DBHelper so
                            // the new localpath is persisted.
                            if (result != null) {
                                image.bitmap = result;
                                boolean saved = image.saveImage(getActivity());
                                if (saved) {
                                    new DBHelper(getActivity()).updateTerminalWithImage(terminal);
                                }
                                imageView.setImageBitmap(image.bitmap);
                            }
                        }

                        @Override
                        protected void onError(Bitmap result) {

                            // A failed download shows the atm_show resource.
                            imageView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.atm_show));

                        }

                    }.execute(image.getImagePath()
                            + "?w="
                            + sInstance.getItemImageHeight()
                            + "&h="
                            + sInstance.getItemImageWidth());

                } else {
                    // Decodes the saved file; if the file no longer exists, bitmap stays null and
                    // null is passed to the view.
                    image.loadImage();
                    imageView.setImageBitmap(image.bitmap);
                }
            }
        }
        else
        {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.atm_show));
        }

    }

}
