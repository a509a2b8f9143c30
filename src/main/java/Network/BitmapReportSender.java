/*
 * Sends ACRA crash reports to a report server: the report is turned into a plain-text log and
 * posted as a UTF-8 body through an async HTTP client. send blocks on a latch until the post's
 * callback reports an outcome, and the callback and the catch block record any failure in a
 * one-slot array. A recorded failure becomes a ReportSenderException. createCrashLog builds the
 * text from report fields, the device manufacturer and the current time.
 */
package Network;

import android.content.Context;
import android.os.Build;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class BitmapReportSender implements ReportSender
{
    @Override
    public void send (Context context, final CrashReportData report) throws ReportSenderException
    {
        final String rep = createCrashLog (report);
        // The post's callback runs on a thread of its own. send waits for it and throws when the
        // report was not delivered, so ACRA keeps the report and sends it again later.
        final CountDownLatch answered = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand a reason back, since captured
        // locals must be effectively final; it stays null only after a 200 reply.
        final String[] failure = new String[1];

        try{
            AndroidHttpClient httpClient = new AndroidHttpClient("http://reports.example:8080/api");
            // Lets the client retry the request up to five times before the outcome reaches the
            // callback.
            httpClient.setMaxRetries(5);
            httpClient.post("/bugreport",
                    "application/x-www-form-urlencoded;charset=UTF-8",
                    rep.getBytes(Charset.forName("UTF-8")),
                    new AsyncCallback()
                    {
                        @Override
                        public void onComplete(HttpResponse httpResponse)
                        {
                            // Only status 200 counts as delivered.
                            if (httpResponse.getStatus() == 200)
                            {
                                System.out.println( "success" );
                                System.out.println( rep );
                            }
                            else
                            {
                                System.out.println( "error" );
                                failure[0] = "status " + httpResponse.getStatus();
                            }
                            // Both callback paths count down, and await has no timeout, so without
                            // this send would block forever.
                            answered.countDown();
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            e.printStackTrace();
                            failure[0] = String.valueOf(e);
                            // A transport error is recorded the same way as a bad status, so send
                            // throws in both cases.
                            answered.countDown();
                        }
                    });
            // Returns once either onComplete or onError has counted down the latch.
            answered.await();
        }catch (Exception e) {
            // Failures while creating the client or starting the post are not delivered either.
            e.printStackTrace();
            failure[0] = String.valueOf(e);
        }
        if (failure[0] != null)
            throw new ReportSenderException("crash report not delivered: " + failure[0]);
    }

    /**
     * Builds header lines of the form "Label: value\n", then a blank line, then the stack trace,
     * e.g. "Package: p\nVersion: 12\n...\n\n<trace>".
     */
    private String createCrashLog (CrashReportData report)
    {
        Date now = new Date ();

        // Create CrashLog String
        String reportBuilder = "Package: " + report.get (ReportField.PACKAGE_NAME) +
                "\n";
        reportBuilder += "Version: " + report.get (ReportField.APP_VERSION_CODE) +
                "\n";
        reportBuilder += "Android: " + report.get (ReportField.ANDROID_VERSION) +
                "\n";
        // The manufacturer comes from the device running this code, not from the report data.
        reportBuilder += "Manufacturer: " + Build.MANUFACTURER + "\n";
        reportBuilder += "Model: " + report.get (ReportField.PHONE_MODEL) +
                "\n";
        // The date is the time the log is formatted, not read from the report.
        reportBuilder += "Date: " + now + "\n";
        reportBuilder += "\n";
        reportBuilder += report.get (ReportField.STACK_TRACE);

        return reportBuilder;
    }
}
