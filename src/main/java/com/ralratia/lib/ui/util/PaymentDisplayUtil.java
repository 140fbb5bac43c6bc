package com.ralratia.lib.ui.util;

import com.stripe.android.model.Card;

/**
 * Card brand images, taken from the payment library's own brand icons.
 */
public class PaymentDisplayUtil {

    /**
     * The drawable for a card brand such as "Visa" or "visa"; an unknown brand gets the generic
     * card image.
     */
    public static int getCardDrawable(String brand) {
        Integer drawable = Card.BRAND_RESOURCE_MAP.get(Card.asCardBrand(brand));
        return drawable != null ? drawable : Card.BRAND_RESOURCE_MAP.get(Card.UNKNOWN);
    }
}
