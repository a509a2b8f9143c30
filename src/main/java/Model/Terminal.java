/*
 * Models one terminal as public fields. Its images and currencies are either given as lists or
 * kept as raw JSON until getImages or getCurrencies parses them with Gson. The opening-hours
 * methods read open_hours as up to seven day entries starting at Monday, each a list of [open,
 * close] strings in HH:mm form. isWorkNow checks the current time against today's intervals
 * through isOpenAt, caching the parsed intervals in dates and datesDay. getWorkTimeByDayIndex
 * formats one day, and getWorkTimeToday and getWorkTimeInWeek build on it. Of the hours methods,
 * only hasWorkingHours checks open_hours for null.
 */
package Model;

import Classes.SystemContext;

import android.content.res.Resources;
import android.util.Log;

import com.garranor.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Terminal {

    public int code;
    public int version;

    public int id;
    public float lat;
    public float lng;
    public String name;
    public String is_twoway;
    public String bitcoin;
    public String litecoin;
    public String dogecoin;
    public String kind;
    public String url;
    public String short_desc;
    public String open_hours_orig;
    /**
     * Index 0 is Monday through 6 for Sunday. Each day holds intervals, each a list whose first
     * entry opens and second closes; for example, [["09:00","18:00"]].
     */
    public List<List< List<String> > > open_hours;
    public String country;
    public String city;
    public String street;
    public String support_phone;
    public String support_email;
    public String photo_url;
    public String fee;
    public String limits;
    public String address;

    /**
     * Raw JSON for the images, read only while images is null.
     */
    public String imagesStr;
    public List<ImageBitmaps> images;

    public String currenciesStr;
    public List<Currency> currencies;


    public int likes;
    public int dislikes;

    /**
     * Today's parsed intervals. isWorkNow fills this on its first call, and later calls on the same
     * weekday (datesDay) reuse it instead of reading open_hours again.
     */
    public List<Date[]> dates;
    /**
     * The Calendar.DAY_OF_WEEK value that dates was parsed for; the cache is keyed only on this,
     * not on open_hours.
     */
    public int datesDay;
    /**
     * Kilometres; getDistance drops the fraction.
     */
    public double distance;
    public int infoid;
    /**
     * Starts as true in every constructor.
     */
    public boolean bShowed;

    public Info info;

    /**
     * Starts with no info and an infoid of -1.
     */
    public Terminal()
    {
        info = null;
        infoid = -1;
        bShowed = true;
    }

    public Terminal(int code, int version, int id, float lat, float lng, String name, String is_twoway, String bitcoin, String litecoin, String dogecoin, String kind, String url, String short_desc, String open_hours_orig, String country, String city, String street, String support_phone, String support_email, String photo_url, String fee, String limits, int infoid, List<List< List<String> > > open_hours, String imagesStr, String currenciesStr, String address) {
        this.code = code;
        this.version = version;
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.is_twoway = is_twoway;
        this.bitcoin = bitcoin;
        this.litecoin = litecoin;
        this.dogecoin = dogecoin;
        this.kind = kind;
        this.url = url;
        this.short_desc = short_desc;
        this.open_hours_orig = open_hours_orig;
        this.open_hours = open_hours;
        this.country = country;
        this.city = city;
        this.street = street;
        this.support_phone = support_phone;
        this.support_email = support_email;
        this.photo_url = photo_url;
        this.fee = fee;
        this.limits = limits;
        this.info = null;
        this.infoid = infoid;
        this.bShowed = true;
        // raw JSON strings, parsed lazily in getImages() / getCurrencies()
        this.imagesStr = imagesStr;
        this.address = address;
        this.currenciesStr = currenciesStr;
    }

    /**
     * Takes ready-built image and currency lists and leaves the raw JSON fields null; the getters
     * only parse when their list is null, so these lists are returned as given.
     */
    public Terminal(int code, int version, int id, float lat, float lng, String name, String is_twoway, String bitcoin, String litecoin, String dogecoin, String kind, String url, String short_desc, String open_hours_orig, String country, String city, String street, String support_phone, String support_email, String photo_url, String fee, String limits, int infoid, List<List< List<String> > > open_hours, List<ImageBitmaps> images, List<Currency> currencies, String address) {
        this.code = code;
        this.version = version;
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.is_twoway = is_twoway;
        this.bitcoin = bitcoin;
        this.litecoin = litecoin;
        this.dogecoin = dogecoin;
        this.kind = kind;
        this.url = url;
        this.short_desc = short_desc;
        this.open_hours_orig = open_hours_orig;
        this.open_hours = open_hours;
        this.country = country;
        this.city = city;
        this.street = street;
        this.support_phone = support_phone;
        this.support_email = support_email;
        this.photo_url = photo_url;
        this.fee = fee;
        this.limits = limits;
        this.info = null;
        this.infoid = infoid;
        this.bShowed = true;

        this.images = images;
        this.address = address;
        this.currencies = currencies;
    }

    public List<ImageBitmaps> getImages() {

        // Parses only while images is null, so the first result is reused. A null or JSON-null
        // imagesStr yields null, which is replaced below; malformed JSON makes Gson throw.
        if (this.images == null)
        {
            Gson gson = new Gson();

            this.images = gson.fromJson(this.imagesStr, new TypeToken<ArrayList<ImageBitmaps>>(){}.getType());
        }

        // Callers never get null, and because the empty list is stored, later calls skip parsing.
        if (this.images == null)
            this.images = new ArrayList<>();

        return this.images;
    }

    public List<Currency> getCurrencies() {

        // Uses the same lazy parse as getImages: it parses once, and a null result becomes a
        // stored empty list.
        if (this.currencies == null)
        {
            Gson gson = new Gson();

            this.currencies = gson.fromJson(this.currenciesStr, new TypeToken<ArrayList<Currency>>(){}.getType());
        }

        if (this.currencies == null)
            this.currencies = new ArrayList<>();

        return this.currencies;
    }

    public String getDistance() {

        // The cast truncates toward zero; for example, 12.9 gives "12 km".
        return Integer.toString((int) distance) + " km";
    }

    /**
     * Returns true as soon as some day has a non-empty interval, and false when no day has one. A
     * day off (no intervals) is skipped.
     */
    public Boolean hasWorkingHours()
    {
        if (open_hours == null || open_hours.size() == 0)
            return false;

        for (int i = 0; i < open_hours.size(); i++) {

            List<List<String>> time = open_hours.get(i);
            if (time.size() == 0)
                continue;

            // the first non-empty interval decides
            for (int w = 0; w < time.size(); w++) {
                if (time.get(w).size() != 0)
                    return true;
            }

        }

        return false;
    }

    /**
     * True when the current time of day is after an interval's opening and no later than its
     * closing. An interval that closes before it opens runs over midnight: it is open from the
     * opening until midnight and from midnight until the closing. open_hours must not be null.
     */
    public boolean isWorkNow()
    {
        boolean result = false;

        List<List<String>> workTime = null;
        Date time = new Date();
        int day;
        Calendar calendar = Calendar.getInstance();

        // Parsed HH:mm values carry only hours and minutes. Those are copied onto openTime and
        // closeTime, which start as the current moment, so the comparison happens on today's date.
        DateFormat format = new SimpleDateFormat("HH:mm");
        Date openTime = new Date();
        Date closeTime = new Date();


        // An empty week counts as closed and leaves the cache untouched.
        if (open_hours.size() == 0)
            return false;

        // Cached path: the stored intervals, while the weekday is the one they were read for.
        if (this.dates != null && datesDay == calendar.get(Calendar.DAY_OF_WEEK)) {

            for (int i = 0; i < this.dates.size(); i++) {

                Date[] interval = this.dates.get(i);

                try {

                    Date openTime_ = interval[0];
                    Date closeTime_ = interval[1];
                    openTime.setHours(openTime_.getHours());
                    openTime.setMinutes(openTime_.getMinutes());
                    openTime.setSeconds(0);

                    closeTime.setHours(closeTime_.getHours());
                    closeTime.setMinutes(closeTime_.getMinutes());
                    closeTime.setSeconds(0);

                    if (openTime != null && closeTime != null) {

                        // closeTime_ before openTime_ marks an interval that runs over midnight,
                        // for example 22:00 to 02:00.
                        if (isOpenAt(time, openTime, closeTime, closeTime_.before(openTime_))) {
                            result = true;
                            break;
                        }

                    }

                } catch (Exception pe) {
                    Log.d("Parse error", pe.getMessage());
                }

            }

            return result;
        }

        day = calendar.get(Calendar.DAY_OF_WEEK);

        // Maps Calendar.DAY_OF_WEEK to an open_hours index, Monday 0 to Sunday 6. If the week list
        // is too short to hold that index, workTime stays null and the day counts as closed.
        switch (day)
        {
            case Calendar.MONDAY: {
                if (open_hours.size() != 0)
                    workTime = open_hours.get(0);
            } break;
            case Calendar.TUESDAY: {
                if (open_hours.size() > 1)
                    workTime = open_hours.get(1);
            } break;
            case Calendar.WEDNESDAY: {
                if (open_hours.size() > 2)
                    workTime = open_hours.get(2);
            } break;
            case Calendar.THURSDAY: {
                if (open_hours.size() > 3)
                    workTime = open_hours.get(3);
            } break;
            case Calendar.FRIDAY: {
                if (open_hours.size() > 4)
                    workTime = open_hours.get(4);
            } break;
            case Calendar.SATURDAY: {
                if (open_hours.size() > 5)
                    workTime = open_hours.get(5);
            } break;
            case Calendar.SUNDAY: {
                if (open_hours.size() > 6)
                    workTime = open_hours.get(6);
            } break;
            default: {
                workTime = null;
            } break;

        }

        // A missing day returns before the cache is reset, so dates for another weekday stay, and
        // the next call takes this uncached path again.
        if (workTime == null)
            return false;

        // The cache is rebuilt from scratch for today. An interval that fails to parse, or has
        // fewer than two entries, is logged and left out.
        this.dates = new ArrayList<>();
        this.datesDay = day;

        // There is no break on a match: every interval is parsed so the cache is complete, and
        // result stays true once set.
        for (int i = 0; i < workTime.size(); i++)
        {
            List<String> set = workTime.get(i);
            try
            {
                Date openTime_ = format.parse(set.get(0));
                Date closeTime_ = format.parse(set.get(1));
                openTime.setHours(openTime_.getHours());
                openTime.setMinutes(openTime_.getMinutes());
                openTime.setSeconds(0);

                closeTime.setHours(closeTime_.getHours());
                closeTime.setMinutes(closeTime_.getMinutes());
                closeTime.setSeconds(0);

                // The raw parsed times are cached, not openTime and closeTime, because those two
                // objects are reused for every interval.
                this.dates.add(new Date[] {openTime_, closeTime_});

                if (openTime != null && closeTime != null) {

                    if (isOpenAt(time, openTime, closeTime, closeTime_.before(openTime_)))
                        result = true;

                }

            }
            catch(Exception pe)
            {
                Log.d("Parse error", pe.getMessage());
            }
        }

        return result;
    }

    /**
     * An interval over midnight is open after its opening or up to its closing, another one
     * between the two.
     */
    private static boolean isOpenAt(Date time, Date openTime, Date closeTime, boolean overMidnight) {
        // afterOpening is strict and beforeClosing includes the closing time. For 22:00 to 02:00
        // over midnight: at 23:30 afterOpening is true, so it is open; at 03:00 both are false, so
        // it is closed.
        boolean afterOpening = openTime.compareTo(time) == -1, beforeClosing = closeTime.compareTo(time) >= 0;
        return overMidnight ? afterOpening || beforeClosing : afterOpening && beforeClosing;
    }

    public String getWorkTimeToday(Resources res)
    {
        Calendar calendar = Calendar.getInstance();

        // An empty week gives the unknown-hours text from SystemContext.
        if (open_hours.size() == 0) {
            return SystemContext.getInstance().getWorkingHoursUnknown();
        }

        // Monday -> 0 ... Sunday -> 6, with that day's label
        return getWorkTimeByDayIndex((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7, true, res);
    }

    /**
     * An index outside 0 to 6, or a day past the end of the list, gives the unknown-hours text.
     */
    public String getWorkTimeByDayIndex(int index, boolean showDayName, Resources res)
    {
        String result = "";
        List<List<String>> ws = null;

        // Default prefix; with showDayName false, every day keeps this calendar_t string.
        String prefix =  res.getString(R.string.calendar_t);

        switch (index)
        {
            case 0: {
                if (open_hours.size() != 0) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_m);
                    }
                    ws = open_hours.get(0);
                }
            } break;
            case 1: {
                if (open_hours.size() > 1) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_t);
                    }
                    ws = open_hours.get(1);
                }
            } break;
            case 2: {
                if (open_hours.size() > 2) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_w);
                    }
                    ws = open_hours.get(2);
                }
            } break;
            case 3: {
                if (open_hours.size() > 3) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_th);
                    }
                    ws = open_hours.get(3);
                }
            } break;
            case 4: {
                if (open_hours.size() > 4) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_f);
                    }
                    ws = open_hours.get(4);
                }
            } break;
            case 5: {
                if (open_hours.size() > 5) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_s);
                    }
                    ws = open_hours.get(5);
                }
            } break;
            case 6: {
                if (open_hours.size() > 6) {
                    if (showDayName) {
                        prefix = res.getString(R.string.calendar_sa);
                    }
                    ws = open_hours.get(6);
                }
            } break;

        }

        if (ws == null) {
            result = SystemContext.getInstance().getWorkingHoursUnknown();
            return result;
        }

        // Empty intervals are skipped, a one-entry interval is shown alone, and only the first
        // shown interval gets the prefix. For example, [["09:00","13:00"],[],["14:00"]] gives
        // prefix + " 09:00 - 13:00, 14:00".
        for (int i = 0; i < ws.size(); i++)
        {
            List<String> item = ws.get(i);

            if (item.size() == 0)
                continue;

            if (result.length() == 0) {
                result += prefix + " " + (item.size() > 1 ? item.get(0) + " - " + item.get(1) : item.get(0));
            } else {
                result += ", " + (item.size() > 1 ? item.get(0) + " - " + item.get(1) : item.get(0));
            }

        }

        // A day whose intervals are all empty also reads as unknown.
        if (result.length() <= 0) {
            result = SystemContext.getInstance().getWorkingHoursUnknown();
        }

        return result;
    }

    public String getWorkTimeInWeek(Resources res)
    {
        String result = "";

        // An empty week gives an empty string here, not the unknown-hours text.
        if (open_hours.size() == 0)
            return result;

        for (int i = 0; i < 7; i++)
        {
            // Days that format to the unknown-hours text are left out. A newline follows each
            // listed day except index 6, so the text ends in a newline when Sunday is left out.
            if (getWorkTimeByDayIndex(i,true, res).compareTo(SystemContext.getInstance().getWorkingHoursUnknown()) != 0) {
                result += getWorkTimeByDayIndex(i, true, res);
                if (i != 6) {
                    result += "\n";
                }
            }
        }

        return result;
    }

    public String isWorkToday()
    {
        // Returns fixed English labels from isWorkNow, so it shares that method's open_hours
        // precondition and cache.
        return isWorkNow() ? "Open now" : "Closed now";
    }

}
