/*
 * Wraps a map position, and optionally a Terminal, as a ClusterItem so the maps clustering utility
 * can group markers; title and snippet are always null.
 */
package Classes;

import Model.Terminal;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class TerminalCluster implements ClusterItem {
    private final LatLng mPosition;
    private Terminal terminal;

    /**
     * This constructor leaves terminal null, so getTerminal callers must handle that.
     */
    public TerminalCluster(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    public TerminalCluster(LatLng latLng, Terminal oTerminal) {
        mPosition = latLng;
        terminal = oTerminal;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
