/*
 * Integer codes for the import state, as read from shared preferences.
 */
package meldetix.fittofit.definitions;

public abstract class ImportState {

    public static final int RUNNING = 1;
    public static final int PAUSED = 2;
    public static final int STOPPED = 3;

}
