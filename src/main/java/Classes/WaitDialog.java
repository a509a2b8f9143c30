/*
 * Wraps one ProgressDialog with a counter, so nested show and close calls share a single dialog.
 * Only the first show creates it and only the matching last close dismisses it. The title is
 * remembered so later showContinue calls can recreate the dialog.
 */
package Classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import com.garranor.R;

public class WaitDialog {

    private ProgressDialog pDialog;
    /**
     * Counts outstanding showContinue calls that have not yet been matched by close.
     */
    int iRef = 0;

    private String saveStr; //для восстановления при yвеличении счетчика


    public void show(Context context,  String aTitle) {

        if (aTitle == null || aTitle.length() == 0)
            saveStr = context.getString(R.string.downoad_data);
        else
            saveStr = aTitle;
        showContinue(context);
    }

    public void showContinue(Context context) {

        if (context == null)
            return;

        // The context must be an Activity. The dialog is skipped for a destroyed Activity (checked
        // on API 17 and up) or a finishing one, and then the counter is not raised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (((Activity) context).isDestroyed())
                return;
        }

        if (((Activity) context).isFinishing())
            return;

        if (iRef == 0)
           pDialog = ProgressDialog.show(context, saveStr, context.getString(R.string.wait_please_pait), true, false);

        iRef++;
    }

    public void setTitle(String title)
    {
        if (pDialog != null && pDialog.isShowing())
            pDialog.setTitle(title);
    }

    /**
     * Returns the count that remains. The dialog is dismissed only when a close brings the count
     * to 0 while it is showing.
     */
    public int close()
    {
        iRef--;
        if (pDialog != null )
        {
            if (pDialog.isShowing())
                if (iRef == 0) {
                    pDialog.dismiss();
                    pDialog = null;
                }
        }

        return iRef;
    }

    public boolean isShowed()
    {
        return pDialog != null ? pDialog.isShowing() : false;
    }
}
