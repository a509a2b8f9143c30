/*
 * Draws the map markers for terminals and for groups of terminals, on top of the map-utils
 * DefaultClusterRenderer. The constructor builds every single-terminal icon once, as a coloured
 * disc with a white rim, and turns each into a BitmapDescriptor. onBeforeClusterItemRendered and
 * getIcon then pick one of those descriptors from the terminal's kind. Group markers are drawn as
 * rounded labels and kept in an LRU cache keyed by their text. The shouldCluster flag, set through
 * setMarkersToCluster, decides whether grouping happens at all.
 */
package Classes;

import Model.Terminal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.ViewGroup;

import com.garranor.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

public class TerminalClusterRenderer extends DefaultClusterRenderer<TerminalCluster>
{
    /**
     * Both paddings are in dp and are turned into pixels by makeSquareTextView, so the group
     * bubble comes out larger than a single-terminal marker.
     */
    private static final int CLUSTER_PADDING = 12;
    private static final int ITEM_PADDING = 7;
    /**
     * shouldRenderAsCluster groups only when a group holds more than this many items, so a lone
     * terminal keeps its own icon.
     */
    private static final int MIN_CLUSTER_SIZE = 1;

    private final IconGenerator mIconClusterGenerator;
    private final Bitmap mIconItemType1;
    private final Bitmap mIconItemType2;
    private BitmapDescriptor mIconItemDescriptorType1;
    private BitmapDescriptor mIconItemDescriptorType2;
    private int type1Color;
    private int type2Color;

    private final Bitmap mIconItemTypeAtm;
    private final Bitmap mIconItemTypeOffice;
    private final Bitmap mIconItemTypeKiosk;
    private final Bitmap mIconItemTypeCashbox;
    private BitmapDescriptor mIconItemDescriptorAtm;
    private BitmapDescriptor mIconItemDescriptorOffice;
    private BitmapDescriptor mIconItemDescriptorKiosk;
    private BitmapDescriptor mIconItemDescriptorCashbox;


    private final float mDensity;

    /**
     * Maps the text of a group label to its finished descriptor, so groups that show the same
     * label reuse one bitmap instead of redrawing it.
     */
    private final LruCache<String, BitmapDescriptor> mBitmapsCache;

    private Context context;
    /**
     * When false, shouldRenderAsCluster always returns false and every terminal is drawn as its
     * own marker.
     */
    private boolean shouldCluster = true;

    private int AtmColor;
    private int OfficeColor;
    private int KioskColor;
    private int CashboxColor;

    public TerminalClusterRenderer(Context context, GoogleMap map, ClusterManager<TerminalCluster> clusterManager) {
        super(context, map, clusterManager);

        mDensity = context.getResources().getDisplayMetrics().density;

        this.context = context;

        // Кластер
        mIconClusterGenerator = new CachedIconGenerator(context);
        mIconClusterGenerator.setContentView(makeSquareTextView(context, CLUSTER_PADDING));

        // Маркер
        IconGenerator mIconGenerator = new IconGenerator(context);
        // One generator is reused for all six icons: each setBackground must come before the
        // makeIcon that follows it, because makeIcon renders whatever background is set at that
        // moment.
        mIconGenerator.setContentView(makeSquareTextView(context, ITEM_PADDING));
        // тип 1
        mIconGenerator.setBackground(makeClusterBackground(ContextCompat.getColor(context,R.color.type1Color)));
        mIconItemType1 = mIconGenerator.makeIcon();
        // тип 2
        mIconGenerator.setBackground(makeClusterBackground(ContextCompat.getColor(context, R.color.type2Color)));
        mIconItemType2 = mIconGenerator.makeIcon();

        mIconItemDescriptorType1 = BitmapDescriptorFactory.fromBitmap(mIconItemType1);
        mIconItemDescriptorType2 = BitmapDescriptorFactory.fromBitmap(mIconItemType2);

        // These colours are read again because onBeforeClusterRendered and makeClusterBackground
        // need plain colour ints, not just the finished icons.
        type1Color = context.getResources().getColor(R.color.type1Color);
        type2Color = context.getResources().getColor(R.color.type2Color);

        //### icons
        // банкомат
        mIconGenerator.setBackground(makeClusterBackground(ContextCompat.getColor(context, R.color.atm_color)));
        mIconItemTypeAtm = mIconGenerator.makeIcon();
        // обмен валют
        mIconGenerator.setBackground(makeClusterBackground(ContextCompat.getColor(context, R.color.office_color)));
        mIconItemTypeOffice = mIconGenerator.makeIcon();
        // киоск
        mIconGenerator.setBackground(makeClusterBackground(ContextCompat.getColor(context, R.color.kiosk_color)));
        mIconItemTypeKiosk = mIconGenerator.makeIcon();
        // касса
        mIconGenerator.setBackground(makeClusterBackground(ContextCompat.getColor(context, R.color.cashbox_color)));
        mIconItemTypeCashbox = mIconGenerator.makeIcon();

        mIconItemDescriptorAtm = BitmapDescriptorFactory.fromBitmap(mIconItemTypeAtm);
        mIconItemDescriptorOffice = BitmapDescriptorFactory.fromBitmap(mIconItemTypeOffice);
        mIconItemDescriptorKiosk = BitmapDescriptorFactory.fromBitmap(mIconItemTypeKiosk);
        mIconItemDescriptorCashbox = BitmapDescriptorFactory.fromBitmap(mIconItemTypeCashbox);

// кэш для быстрой перерисовки кластеров
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 2;
        mBitmapsCache = new LruCache<>(cacheSize);
    }

    /**
     * Matches the terminal's kind without regard to case against atm, exchange office, kiosk and
     * cashbox. An empty kind or any other kind falls back to is_twoway, where "1" gives the type 2
     * icon and anything else gives the type 1 icon.
     */
    @Override
    protected void onBeforeClusterItemRendered(TerminalCluster cluster, MarkerOptions markerOptions)
    {
        if (TextUtils.isEmpty(cluster.getTerminal().kind))
            markerOptions.icon(cluster.getTerminal().is_twoway.compareToIgnoreCase("1") == 0 ? mIconItemDescriptorType2 : mIconItemDescriptorType1);
        else {
            if (cluster.getTerminal().kind.compareToIgnoreCase("atm") == 0)
                markerOptions.icon(mIconItemDescriptorAtm);
            else
            if (cluster.getTerminal().kind.compareToIgnoreCase("exchange office") == 0)
                markerOptions.icon(mIconItemDescriptorOffice);
            else
            if (cluster.getTerminal().kind.compareToIgnoreCase("kiosk") == 0)
                markerOptions.icon(mIconItemDescriptorKiosk);
            else
            if (cluster.getTerminal().kind.compareToIgnoreCase("cashbox") == 0)
                markerOptions.icon(mIconItemDescriptorCashbox);
            else
                markerOptions.icon(cluster.getTerminal().is_twoway.compareToIgnoreCase("1") == 0 ? mIconItemDescriptorType2 : mIconItemDescriptorType1);

        }
    }

    /**
     * Every group bubble is drawn in type1Color. The bitmap is the type 1 icon's height and 100 px
     * wider than it, which leaves room for the label text. A new bitmap is made only when the
     * cache has no entry for that text.
     */
    @Override
    protected void onBeforeClusterRendered(Cluster<TerminalCluster> cluster, MarkerOptions markerOptions)
    {
        final int nSize = cluster.getSize();

        mIconClusterGenerator.setBackground(makeClusterBackground(type1Color));

        String sText = getClusterText(nSize);

        BitmapDescriptor descr = mBitmapsCache.get(sText);
        if (descr == null) {
            Bitmap bitmap = SystemContext.createImageRounded(context, mIconItemType1.getWidth() + 100, mIconItemType1.getHeight(), sText, type1Color);
            descr = BitmapDescriptorFactory.fromBitmap(bitmap);
            mBitmapsCache.put(sText, descr);
        }

        markerOptions.icon(descr);
    }
    /**
     * With grouping enabled, a group of 2 or more is drawn as a bubble and a group of 1 is not.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<TerminalCluster> cluster)
    {
        if (shouldCluster)
            return cluster.getSize() >  MIN_CLUSTER_SIZE;
        else
            return shouldCluster;
    }

    /**
     * Callers should expect the new value to take effect only on the next render pass, because
     * shouldRenderAsCluster reads the flag then.
     */
    public void setMarkersToCluster(boolean val)
    {
        shouldCluster = val;
    }

    public boolean getMarkersToCluster() {
        return  shouldCluster;
    }

    /**
     * The hue falls off with the square of the size, and sizes are capped at 300. Size 0 gives hue
     * 220, size 150 gives (150·150)/(300·300)·220 = 55, and 300 or more gives 0. Saturation is
     * fixed at 1 and value at 0.6.
     */
    @Override
    protected int getColor(int clusterSize)
    {
        final float hueRange = 220;
        final float sizeRange = 300;
        final float size = Math.min(clusterSize, sizeRange);
        final float hue = (sizeRange - size) * (sizeRange - size) / (sizeRange * sizeRange) * hueRange;
        return Color.HSVToColor(new float[] {
                hue, 1f, .6f
        });
    }

    /**
     * Returns type2Color as soon as any item has is_twoway equal to "0", ignoring case. Only when
     * no item does, including an empty group, does it return type1Color.
     */
    protected int getColor(Cluster<TerminalCluster> cluster)
    {
        for (TerminalCluster item: cluster.getItems()) {
            if (item.getTerminal().is_twoway.compareToIgnoreCase("0") == 0)
                return context.getResources().getColor(R.color.type2Color);
        }

        return context.getResources().getColor(R.color.type1Color);
    }

    /**
     * The coloured oval is inset 3 dp on each side over a full white oval, so a white rim shows
     * around it. At density 2 the inset is 6 px.
     */
    private LayerDrawable makeClusterBackground(int color) {
        ShapeDrawable whiteCircle = new ShapeDrawable(new OvalShape());
        whiteCircle.getPaint().setColor(Color.WHITE);
        ShapeDrawable coloredCircle = new ShapeDrawable(new OvalShape());
        coloredCircle.getPaint().setColor(color);
        // белое кольцо снизу, цветной круг поверх с отступом
        LayerDrawable background = new LayerDrawable(new Drawable[]{whiteCircle, coloredCircle});
        int strokeWidth = (int) (mDensity * 3);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    private SquareTextView makeSquareTextView(Context context, int padding) {
        SquareTextView squareTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        squareTextView.setId(R.id.text);
        // Converts the dp padding to pixels and truncates. For example, 7 dp at density 1.5 gives
        // 10 px.
        int paddingPx = (int) (padding * mDensity);
        squareTextView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        return squareTextView;
    }

    /**
     * Unlike onBeforeClusterItemRendered, this returns null for an empty kind and always gives the
     * type 1 icon for an unknown kind, without checking is_twoway.
     */
    public BitmapDescriptor getIcon(Terminal terminal) {
        if (!TextUtils.isEmpty(terminal.kind)) {
            if (terminal.kind.compareToIgnoreCase("atm") == 0)
                return mIconItemDescriptorAtm;
            else
            if (terminal.kind.compareToIgnoreCase("exchange office") == 0)
                return mIconItemDescriptorOffice;
            else
            if (terminal.kind.compareToIgnoreCase("kiosk") == 0)
                return mIconItemDescriptorKiosk;
            else
            if (terminal.kind.compareToIgnoreCase("cashbox") == 0)
                return mIconItemDescriptorCashbox;
            else
                return mIconItemDescriptorType1;
        } else
            return  null;
    }
}
