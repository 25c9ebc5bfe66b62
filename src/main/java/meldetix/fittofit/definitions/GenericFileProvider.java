/*
 * Subclasses FileProvider without adding any behaviour.
 */
package meldetix.fittofit.definitions;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
