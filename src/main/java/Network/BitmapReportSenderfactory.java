/*
 * Gives ACRA its report sender: create ignores the context and configuration and returns a new
 * BitmapReportSender on each call.
 */
package Network;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class BitmapReportSenderfactory implements ReportSenderFactory
{
    @Override
    public ReportSender create (Context context, ACRAConfiguration config)
    {
        return new BitmapReportSender ();
    }
}
