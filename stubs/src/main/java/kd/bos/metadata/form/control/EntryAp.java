// Stand-in for the platform's EntryAp: the grid of an entry, with the id of the entity entry it shows.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
    private String entryId;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
}
