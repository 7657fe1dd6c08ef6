// Stand-in for mutil's MergingDataStore: a DataStore whose files hold arrays of its data class.
// This stand-in loads them like DataStore does.
package se.mickelus.mutil.data;

import com.google.gson.Gson;

public class MergingDataStore<V, U> extends DataStore<V> {
    protected Class<U> arrayClass;

    public MergingDataStore(Gson gson, String directory, Class<V> dataClass, Class<U> arrayClass) {
        super(gson, directory, dataClass);
        this.arrayClass = arrayClass;
    }
}
