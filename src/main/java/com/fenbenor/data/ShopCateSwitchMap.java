/*
 * Builds the ordinal-to-case table once, when the class loads, giving case numbers 1 to 6 for the
 * listed ShopCate constants.
 */
package com.fenbenor.data;

import com.dortabex.cashier.app.shop.model.ShopCate;

// Maps ShopCate ordinals to the case numbers of a switch over ShopCate.
public final class ShopCateSwitchMap {
  /**
   * Sized to cover every constant; any constant not set below keeps 0, which matches no case
   * number.
   */
  public static final int[] $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate = new int[ShopCate.values().length];

  static {
    $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate[ShopCate.PrerogativeCard.ordinal()] = 1;
    $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate[ShopCate.TimeCard.ordinal()] = 2;
    $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate[ShopCate.CashBackCard.ordinal()] = 3;
    $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate[ShopCate.DiscountCard.ordinal()] = 4;
    $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate[ShopCate.SpecialPriceCard.ordinal()] = 5;
    $SwitchMap$com$dortabex$cashier$app$shop$model$ShopCate[ShopCate.CountingCard.ordinal()] = 6;
  }
}
