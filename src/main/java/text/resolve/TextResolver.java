/*
 * Contract for turning a source string and an argument list into text.
 */
package text.resolve;

import java.util.List;

public interface TextResolver {
    String resolve(String src, List args);
}
