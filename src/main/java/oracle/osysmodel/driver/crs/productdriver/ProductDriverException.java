/*
 * Unchecked exception with an optional Type category; the one-argument constructor leaves the type
 * null, so getType can return null.
 */
package oracle.osysmodel.driver.crs.productdriver;

public class ProductDriverException extends RuntimeException {
  public enum Type { UnableToCollectKnownInformation, InvalidConfiguration }

  private final Type type;

  public ProductDriverException(String message) {
    this(message, null);
  }

  public ProductDriverException(String message, Type type) {
    super(message);
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
