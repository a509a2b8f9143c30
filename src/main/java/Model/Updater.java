/*
 * Carries one batch of terminal changes: terminals to create, terminals to update, ids to delete
 * and a version number. Each getter returns the stored list or array itself, so callers share it
 * and can change it. All four fields are null or zero until set.
 */
package Model;

import java.util.List;

public class Updater {

    public List<Terminal> getCreates() {
        return creates;
    }

    public void setCreates(List<Terminal> creates) {
        this.creates = creates;
    }

    public List<Terminal> getUpdates() {
        return updates;
    }

    public void setUpdates(List<Terminal> updates) {
        this.updates = updates;
    }

    public int[] getDeletes() {
        return deletes;
    }

    public void setDeletes(int[] deletes) {
        this.deletes = deletes;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    List<Terminal> creates;
    List<Terminal> updates;
    int[] deletes;
    int version;

}
