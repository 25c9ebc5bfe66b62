/*
 * Declares one class holding a single integer constant, zero.
 */
package meldetix.fittofit;

public class BR {
    public static final int _all = 0;
}
