package commerce;

import event.EventData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of a commerce event.
 */
public class CommerceData extends EventData {

  private final String product;
  private final String category;
  private final String price;
  private final String promotion;
  private final String quantity;
  private final String transaction;

  /**
   * @param product     the product.
   * @param category    the product's category.
   * @param price       the price.
   * @param promotion   the promotion.
   * @param quantity    the quantity.
   * @param transaction the transaction.
   */
  public CommerceData(final String product, final String category, final String price,
                      final String promotion, final String quantity, final String transaction) {
    this.product = product;
    this.category = category;
    this.price = price;
    this.promotion = promotion;
    this.quantity = quantity;
    this.transaction = transaction;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .put("product", product)
        .put("category", category)
        .put("price", price)
        .put("promotion", promotion)
        .put("quantity", quantity)
        .put("transaction", transaction);
  }
}
