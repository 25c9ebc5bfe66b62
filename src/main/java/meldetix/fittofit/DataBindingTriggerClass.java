/*
 * Declares an empty public class with no fields or methods.
 */
package meldetix.fittofit;

public class DataBindingTriggerClass {
}
